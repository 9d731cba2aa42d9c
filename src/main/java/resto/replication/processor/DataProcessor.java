package resto.replication.processor;

import com.google.common.base.Function;

import org.hibernate.criterion.Criterion;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.replication.ReplicationContext;

public interface DataProcessor<T> {
    /**
     * Used to turn a collection of processors into their change ids. The id can be null.
     */
    Function<DataProcessor<?>, String> FUNCTION_CHANGE_ID = DataProcessor::getChangeId;

    @NotNull
    Class<? extends T> getProcessingClass();

    /**
     * Обрабатывает данные и возвращает, что нужно с ними делать дальше
     *
     * @param data Данные
     * @return Результат обработки
     */
    @NotNull
    EntityReplicationAction process(@NotNull T data, ReplicationContext replicationContext);

    /**
     * Если не нулл, используется для загрузки сущностей.
     */
    @Nullable
    Criterion getCriterion(Class<?> replicatedClass, ReplicationContext replicationContext);

    /**
     * Загружать ли данные из хранилища перед импортом.
     */
    boolean isPreloadRequired(Class<?> replicatedClass);

    /**
     * Если false, игнорирует удаление
     */
    boolean isDeletionAllowed(@NotNull T data, ReplicationContext replicationContext);

    /**
     * Если необходимо - изменяет данные перед сохранением/обновлением в базе.
     */
    void beforeEntitySavingOrUpdating(@NotNull T data, ReplicationContext replicationContext);

    /**
     * Вызывается после сохранения/обновления сущности.
     */
    void afterEntitySavedOrUpdated(@NotNull T data, ReplicationContext replicationContext);

    /**
     * Если необходимо - изменяет данные перед удалением из базы.
     */
    boolean beforeEntityDeletion(@NotNull T data, ReplicationContext replicationContext);

    /**
     * Вызывается после удаления сущности из базы.
     */
    void afterEntityDeleted(@NotNull T data, ReplicationContext replicationContext);

    /**
     * May be null. Implementations shown here return a fixed constant.
     */
    @Nullable
    String getChangeId();
}
