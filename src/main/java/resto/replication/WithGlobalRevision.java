/*
 * Contract for objects that carry a long timestamp and an optional Guid linked to it.
 */
package resto.replication;

import org.jetbrains.annotations.Nullable;

import resto.db.Guid;

public interface WithGlobalRevision {

    long getTimestamp();

    void setTimestamp(long timestamp);

    @Nullable
    Guid getTimestampId();

    void setTimestampId(@Nullable Guid timestampId);
}
