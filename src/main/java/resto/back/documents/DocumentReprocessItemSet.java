/*
 * Holds the items that must be unprocessed and the items that must be processed, and hands them
 * out only as read-only views. newInstance copies both collections into new hash sets, dropping
 * duplicates and cutting off later changes to the inputs. newInstanceNoCopy, usable only inside
 * the package, keeps the given sets as they are.
 */
package resto.back.documents;

import com.google.common.collect.Sets;

import java.util.Collection;
import java.util.Collections;
import java.util.Set;

public class DocumentReprocessItemSet<T> {
    private final Set<T> itemsToUnprocess;
    private final Set<T> itemsToProcess;

    private DocumentReprocessItemSet(Set<T> itemsToUnprocess, Set<T> itemsToProcess) {
        this.itemsToUnprocess = itemsToUnprocess;
        this.itemsToProcess = itemsToProcess;
    }

    public Set<T> getItemsToUnprocess() {
        // The view wraps the set rather than copying it, so with newInstanceNoCopy any later
        // change to the caller's set shows here.
        return Collections.unmodifiableSet(itemsToUnprocess);
    }

    public Set<T> getItemsToProcess() {
        return Collections.unmodifiableSet(itemsToProcess);
    }

    @Override
    public String toString() {
        return "Items to process: " + itemsToProcess + ", items to unprocess: " + itemsToUnprocess;
    }

    public static <T> DocumentReprocessItemSet<T> newInstance(Collection<T> itemsToUnprocess, Collection<T> itemsToProcess) {
        return new DocumentReprocessItemSet<>(Sets.newHashSet(itemsToUnprocess), Sets.newHashSet(itemsToProcess));
    }

    static <T> DocumentReprocessItemSet<T> newInstanceNoCopy(Set<T> itemsToUnprocess, Set<T> itemsToProcess) {
        return new DocumentReprocessItemSet<>(itemsToUnprocess, itemsToProcess);
    }

    public boolean isEmpty() {
        return itemsToProcess.isEmpty() && itemsToUnprocess.isEmpty();
    }
}
