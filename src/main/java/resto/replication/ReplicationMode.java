/*
 * Names the two replication directions and gives each its own reading of a sync status and its own
 * set of directions to act on. INCOMING reads the last send date and maps to a set holding only
 * itself. OUTGOING reads the last receive date and maps to a set holding both directions. Both
 * sets are built once and cannot be modified.
 */
package resto.replication;

import java.util.Collections;
import java.util.Date;
import java.util.EnumSet;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.chain.monitoring.SynchroEntity;
import resto.db.DataClassEntityField;

/**
 * Режимы (направления) репликации
 */
@DataClassEntityField
public enum ReplicationMode {
    /**
     * Входящая репликация
     */
    INCOMING {
        @Override
        public Date getLastSyncDateOf(SynchroEntity syncStatus) {
            return syncStatus.getLastSendDate();
        }

        @Override
        @NotNull
        public Set<ReplicationMode> toActualSet() {
            return INCOMING_SET;
        }
    },
    /**
     * Исходящая репликация
     */
    OUTGOING {
        @Override
        public Date getLastSyncDateOf(SynchroEntity syncStatus) {
            return syncStatus.getLastReceiveDate();
        }

        @Override
        @NotNull
        public Set<ReplicationMode> toActualSet() {
            return OUTGOING_SET;
        }
    };

    @Nullable
    public abstract Date getLastSyncDateOf(SynchroEntity syncStatus);

    @NotNull
    public abstract Set<ReplicationMode> toActualSet();

    /**
     * Declared after the constants; toActualSet reads these only after class initialization has
     * finished.
     */
    private static final Set<ReplicationMode> INCOMING_SET = Collections.unmodifiableSet(EnumSet.of(INCOMING));
    private static final Set<ReplicationMode> OUTGOING_SET = Collections.unmodifiableSet(EnumSet.of(INCOMING, OUTGOING));
}
