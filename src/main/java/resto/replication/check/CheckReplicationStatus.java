package resto.replication.check;

import org.jetbrains.annotations.NotNull;

import resto.db.DataClass;

/**
 * Each status carries the string used for it in the older format; several statuses can share one
 * legacy string.
 */
@DataClass
public enum CheckReplicationStatus {
    /**
     * Replication is required.
     */
    REQUIRED("required"),

    /**
     * Replication is scheduled.
     */
    SCHEDULED("required"),

    /**
     * Replication is allowed.
     */
    ALLOWED("true"),

    /**
     * Replication is not allowed.
     */
    DENIED("false");

    @NotNull
    private final String legacyName;

    CheckReplicationStatus(@NotNull String legacyName) {
        this.legacyName = legacyName;
    }

    @NotNull
    public String getLegacyName() {
        return legacyName;
    }
}
