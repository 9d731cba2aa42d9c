package resto.db.revisions;

/**
 * Ревизии базы, хранимые в строке DBVersion.
 */
public interface RevisionDao {

    /** Создаёт строку DBVersion, если её нет, и возвращает её ревизию. */
    int initDbVersion();

    /**
     * This value is kept in the same DBVersion row as the global revision.
     */
    void updateMaxCleanedRevision(int revision);

    int getMaxCleanedRevision();

    int getGlobalRevision();

    /** Поднимает глобальную ревизию; назад она не уменьшается. */
    void updateGlobalRevision(int revision);

    /** Наибольшая ревизия, которую уже можно выгружать. */
    int getMaxExportableRevision();
}
