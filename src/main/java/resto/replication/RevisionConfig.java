/*
 * Holds the revision a main replication run starts from, plus revisions for additional
 * departments, kept in its own map apart from the map a caller passes in.
 */
package resto.replication;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.jetbrains.annotations.Nullable;

import resto.db.DataClass;
import resto.db.Guid;

@DataClass
public class RevisionConfig {
    private int mainRevisionFrom;

    private Map<Guid, Integer> additionalDepartmentsRevisions = new HashMap<>();

    public RevisionConfig() { }

    public RevisionConfig(final int mainRevisionFrom,
                          @Nullable  final Map<Guid, Integer> additionalDepartmentsRevisions) {
        this.mainRevisionFrom = mainRevisionFrom;

        // A null argument leaves the additional revisions empty, so this constructor never leaves
        // the field null.
        if (additionalDepartmentsRevisions != null) {
            this.additionalDepartmentsRevisions.putAll(additionalDepartmentsRevisions);
        }
    }

    public int getMainRevisionFrom() {
        return mainRevisionFrom;
    }

    /**
     * Returns the internal map itself, so changes a caller makes show up in this config.
     */
    public Map<Guid, Integer> getAdditionalDepartmentsRevisions() {
        return additionalDepartmentsRevisions;
    }

    public static RevisionConfig createSimpleRevisionConfig(int mainRevision) {
        return new RevisionConfig(mainRevision, Collections.emptyMap());
    }
}
