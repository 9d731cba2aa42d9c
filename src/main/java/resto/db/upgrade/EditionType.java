package resto.db.upgrade;

/**
 * Lists the product editions; each constant carries the human-readable name that getEditionName
 * returns.
 */
public enum EditionType {
    CHAIN("Chain"),
    REPLICATING_RMS_REGISTERED("Replicating RMS (registered)"),
    REPLICATING_RMS_UNREGISTERED("Replicating RMS (unregistered)"),
    STANDALONE_RMS("Standalone RMS"),
    REPLICATING_RMS_NEW_OR_UNKNOWN("Replicating RMS (new) or unknown");

    private final String editionName;

    EditionType(String editionName) {
        this.editionName = editionName;
    }

    public String getEditionName() {
        return editionName;
    }
}
