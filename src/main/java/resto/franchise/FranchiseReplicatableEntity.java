package resto.franchise;

import org.jetbrains.annotations.Nullable;

import resto.db.Guid;

/**
 * Интерфейс для сущностей, поддерживающих перенос их в другие рестораны.
 */
public interface FranchiseReplicatableEntity {
    /**
     * Возвращает id перемещёного объекта.
     *
     * @return id объекта.
     */
    @SuppressWarnings("deprecation")
    @Deprecated
    @Nullable
    Guid getFranchiseOriginalId();

    /**
     * Устанавливает id перенесённого объекта.
     *
     * @param originalId id объекта.
     */
    @SuppressWarnings("deprecation")
    @Deprecated
    void setFranchiseOriginalId(@Nullable Guid originalId);

    /**
     * Возвращает id записи.
     *
     * @return id записи.
     */
    @Nullable
    Guid getFranchiseUniqueId();

    /**
     * Устанавливает id записи.
     *
     * @param franchiseUniqueId id записи.
     */
    void setFranchiseUniqueId(@Nullable Guid franchiseUniqueId);

    /**
     * Возвращает id сущности на мастер-сервере.
     *
     * @return id сущности.
     */
    @Nullable
    Guid getFranchiseMasterId();

    /**
     * Устанавливает id сущности на мастер-сервере.
     *
     * @param masterId id сущности.
     */
    void setFranchiseMasterId(@Nullable Guid masterId);

    /**
     * Возвращает id сущности в текущей БД
     *
     * @return id сущности в системе
     */
    Guid getId();

    /**
     * Удалена ли запись.
     *
     * @return Удалена ли запись.
     */
    boolean isDeleted();
}
