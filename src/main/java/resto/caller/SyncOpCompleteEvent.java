/*
 * Builds a front event named Server.OperationCompleted. Its arguments are the operation id, the
 * event data, then any extras in order; e.g. an id, data and two extras give four arguments.
 */
package resto.caller;

import java.util.ArrayList;
import java.util.Arrays;

import resto.db.Guid;
import resto.front.events.FrontEvent;

/**
 * Событие Server.OperationCompleted с идентификатором операции, данными и дополнительными аргументами.
 */
public class SyncOpCompleteEvent extends FrontEvent {
    
    public SyncOpCompleteEvent(Guid opId, String eventData, final Object... args) {
        super("Server.OperationCompleted", new ArrayList<Object>() {
            {
                add(opId);
                add(eventData);
                addAll(Arrays.asList(args));
            }
        }.toArray());
    }
}
