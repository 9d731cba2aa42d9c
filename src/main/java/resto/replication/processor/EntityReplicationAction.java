package resto.replication.processor;

/**
 * Result of a replication processor telling how the processed entity is sent on.
 */
public enum EntityReplicationAction {
    /**
     * Default processor behaviour: entity will be replicated.
     */
    REPLICATE,

    /**
     * Entity will not be replicated.
     */
    NOT_REPLICATE,

    /**
     * Entity will be replicated but will be marked as deleted.
     */
    REPLICATE_AS_DELETED
}
