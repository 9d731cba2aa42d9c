/*
 * Callbacks paired around a backup run and an index rebuild.
 */
package resto.db.maintenance;

public interface DBMaintenanceListener {
    void onBackupStart();

    void onBackupEnd();

    void onIndexesRebuildStart();

    void onIndexesRebuildEnd();
}
