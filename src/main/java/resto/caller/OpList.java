/*
 * Pairs a list of operations with the id of the view they were queued for. EMPTY is one shared
 * instance with an empty list and a null view.
 */
package resto.caller;

import java.util.Collections;
import java.util.List;

import resto.db.Guid;

public class OpList {
    public static final OpList EMPTY = new OpList();
    static {
        EMPTY.items = Collections.emptyList();
        EMPTY.viewId = null;
    }

    private Guid viewId;
    private List<Operation> items;

    public List<Operation> getItems() {
        return items;
    }

    /**
     * Идентификатор вьюшки, для которой организована очередь операций.
     * @return идентификатор вьюшки или <code>null</code>
     */
    public Guid getViewId() {
        return viewId;
    }

    @Override
    public String toString() {
        // Prints the view id, an '@', then the list, e.g. "null@[]" for EMPTY.
        return viewId + "@" + items.toString();
    }
}
