/*
 * Keeps the set of event names passed to the constructor in a final field and returns that same
 * set object, with no copy made.
 */
package resto.replication.validator;

import java.util.Set;

import org.jetbrains.annotations.NotNull;

public class UserEventReplicationConfig {
    @NotNull
    private final Set<String> eventsToReplicate;

    public UserEventReplicationConfig(@NotNull Set<String> eventsToReplicate) {

        this.eventsToReplicate = eventsToReplicate;
    }

    @NotNull
    public Set<String> getEventsToReplicate() {

        return eventsToReplicate;
    }
}
