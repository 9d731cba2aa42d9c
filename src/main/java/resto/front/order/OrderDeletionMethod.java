/*
 * Base for the ways an order entry can be deleted, each with an id and write-off flag set at
 * construction and a renameable display name; static factories build the user, cafe and
 * no-write-off variants.
 */
package resto.front.order;

import java.util.ArrayList;
import java.util.List;

import resto.config.Group;
import resto.db.DataClass;
import resto.front.User;

@DataClass
public abstract class OrderDeletionMethod {
    private String id;

    private String name;

    /**
     * Read by entries' shouldWriteoff to decide whether a deleted entry is still written off.
     */
    private boolean shouldWriteoff;

    protected OrderDeletionMethod() {
    }

    protected OrderDeletionMethod(String id, String name, boolean shouldWriteoff) {
        this.shouldWriteoff = shouldWriteoff;
        this.id = id;
        this.name = name;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) { this.name = name;}

    public boolean isShouldWriteoff() {
        return shouldWriteoff;
    }

    public static OrderDeletionMethod createUserDeletionMethod(Group currentGroup, User user) {
        return new UserDeletionMethod(user, currentGroup);
    }

    public static OrderDeletionMethod createCafeDeletionMethod() {
        return new CafeDeletionMethod();
    }

    public static OrderDeletionMethod createNowriteoffDeletionMethod() {
        return new NowriteoffDeletionMethod();
    }

    /**
     * Builds a fresh list per call, no-write-off first then cafe; the user variant is not
     * included.
     */
    public static List<OrderDeletionMethod> getPermanentDeletionMethods() {
        ArrayList<OrderDeletionMethod> r = new ArrayList<>();
        r.add(createNowriteoffDeletionMethod());
        r.add(createCafeDeletionMethod());
        return r;
    }
}
