/*
 * Builds WithGlobalRevision stubs that return a fixed timestamp and id and ignore their setters.
 * It then checks that RevisionHelper.isNewerGlobalRevision gives opposite answers for the two
 * argument orders when the timestamps are equal.
 */
package resto.replication;

import static org.junit.Assert.assertNotEquals;

import org.junit.Test;

import resto.db.Guid;

/** Из двух версий с одной меткой времени новее ровно одна, так что узлы сходятся на одной копии. */
public class RevisionHelperTest {

    private static WithGlobalRevision revision(long timestamp, Guid timestampId) {
        // The setters do nothing, so the comparison can only use what the getters return.
        return new WithGlobalRevision() {
            @Override
            public long getTimestamp() {
                return timestamp;
            }

            @Override
            public void setTimestamp(long timestamp) {
            }

            @Override
            public Guid getTimestampId() {
                return timestampId;
            }

            @Override
            public void setTimestampId(Guid timestampId) {
            }
        };
    }

    @Test
    public void sameTimestampIsDecidedById() {
        // Both stubs have timestamp 1000, and each gets its own Guid.next(), so only the ids can
        // decide.
        WithGlobalRevision first = revision(1000L, Guid.next());
        WithGlobalRevision second = revision(1000L, Guid.next());
        assertNotEquals(RevisionHelper.isNewerGlobalRevision(first, second),
                RevisionHelper.isNewerGlobalRevision(second, first));
    }
}
