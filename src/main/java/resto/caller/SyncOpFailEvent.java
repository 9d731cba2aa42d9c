/*
 * Builds a front event named Server.OperationFailed. Its arguments are the operation id, the
 * failure message, then the extras in order, so a call without extras yields two arguments.
 */
package resto.caller;

import java.util.ArrayList;
import java.util.Arrays;

import resto.db.Guid;
import resto.front.events.FrontEvent;

/**
 * Событие Server.OperationFailed с идентификатором операции, сообщением об ошибке и дополнительными аргументами.
 */
public class SyncOpFailEvent extends FrontEvent {
    
    public SyncOpFailEvent(Guid opId, String failMessage, final Object... args) {
        super("Server.OperationFailed", new ArrayList<Object>() {
            {
                add(opId);
                add(failMessage);
                addAll(Arrays.asList(args));
            }
        }.toArray());
    }
}
