package resto.db;

import java.util.Map;
import java.util.Set;

/**
 * Слушатель фиксации транзакции менеджера сущностей.
 */
public interface TransactionCommitListener<T> {

    /**
     * @param created созданные в транзакции сущности
     * @param backup  изменённые сущности и их копии до изменения
     * @param deleted удалённые сущности
     */
    void onCommit(Set<T> created, Map<T, ByValue<T>> backup, Set<T> deleted);
}
