package resto.replication;

public interface ServerAbstractDataReplicator {
    /**
     * Takes the failure that triggered the import.
     */
    void scheduleForcedImportOfMissingEntriesIfNeeded(Throwable cause);
}
