package resto.db;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;

import resto.core.RestoServiceLocator;

/**
 * Менеджер сущностей в памяти, записывающий изменения в базу асинхронно: при фиксации
 * транзакции копии изменённых сущностей ставятся в очередь {@link EntitiesFlushTimer}.
 */
public class AsyncEntityManager extends AbstractMemoryEntityManager {

    @Override
    protected void commitStorage(@NotNull Tx tx) {
        List<CachedEntity> updated = new ArrayList<>(tx.backup.keySet());
        updated.removeAll(tx.deleted);
        RestoServiceLocator.get(EntitiesFlushTimer.class).enqueue(tx.revision,
                copies(tx.created), copies(updated), copies(tx.deleted));
    }

    private static List<CachedEntity> copies(Iterable<CachedEntity> entities) {
        List<CachedEntity> result = new ArrayList<>();
        for (CachedEntity entity : entities) {
            result.add(XMLConverter.INSTANCE.deepClone(entity, false));
        }
        return result;
    }
}
