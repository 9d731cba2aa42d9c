package resto.db.loaders;

/**
 * Как менять ревизию сущности при её сохранении.
 */
public enum RevisionIncrementMode {
    /** Проставить новую (текущую глобальную) ревизию. */
    NEED_UPDATE,
    /** Оставить прежнюю ревизию. */
    KEEP_OLD,
    /** Сбросить ревизию в 0. */
    RESET_TO_ZERO
}
