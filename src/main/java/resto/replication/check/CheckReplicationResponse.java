/*
 * Holds the outcome of a replication check: a status, which must be present, and an optional set
 * of replication modes, both fixed at construction and read through getters. The public
 * constructor is for code that builds a response, the protected one is for the serializer, and
 * toString prints both fields by name.
 */
package resto.replication.check;

import com.google.common.base.MoreObjects;

import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.db.ConstructorWithoutArgs;
import resto.db.DataClass;
import resto.replication.ReplicationMode;

@DataClass
public class CheckReplicationResponse {
    @NotNull
    private final CheckReplicationStatus status;

    @Nullable
    private final Set<ReplicationMode> replicationModes;

    // this is the constructor for the de/serializer
    @ConstructorWithoutArgs
    protected CheckReplicationResponse() {
        // Both fields are left null, so an instance made this way breaks the @NotNull contract on
        // status unless deserialization later sets it.
        this.status = null;
        this.replicationModes = null;
    }

    /**
     * Constructor.
     * @param status Replication status.
     * @param replicationModes Replication modes.
     */
    public CheckReplicationResponse(@NotNull CheckReplicationStatus status, @Nullable Set<ReplicationMode> replicationModes) {
        this.status = status;
        this.replicationModes = replicationModes;
    }

    @NotNull
    public CheckReplicationStatus getStatus() {
        return status;
    }

    @Nullable
    public Set<ReplicationMode> getReplicationModes() {
        return replicationModes;
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this)
                          .add("status", status)
                          .add("replicationModes", replicationModes)
                          .toString();
    }
}
