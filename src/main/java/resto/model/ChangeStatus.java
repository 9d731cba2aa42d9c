package resto.model;

/**
 * Describes how an item has been changed in the new version
 */
public enum ChangeStatus {
    /**
     * Values are compared across model versions, so renaming a constant changes how stored
     * comparisons are read.
     */
    CHANGED,
    ADDED,
    REMOVED,
    NOT_CHANGED
}
