/*
 * Resets the message accessor's current locale variant whenever groups change. initialize() sets
 * it once and then registers this listener with the entity manager, so creating, updating or
 * deleting any Group sets it again. onUpdating does nothing, so only completed changes trigger it.
 */
package resto.config;

import org.jetbrains.annotations.NotNull;

import resto.db.EntityManager;
import resto.db.ObjectEventListener;
import resto.localization.RestoMessageSourceAccessor;

class GroupsListener implements ObjectEventListener<Group>, ServerComponent {
    @NotNull
    private final EntityManager entityManager;
    @NotNull
    private final RestoMessageSourceAccessor messageAccessor;

    GroupsListener(@NotNull EntityManager entityManager, @NotNull RestoMessageSourceAccessor messageAccessor) {
        this.entityManager = entityManager;
        this.messageAccessor = messageAccessor;
    }

    @Override
    public void onUpdated(Group entity) {
        updateCurrentLocaleVariant();
    }

    @Override
    public void onCreated(Group entity) {
        updateCurrentLocaleVariant();
    }

    @Override
    public void onUpdating(Group entity) {
    }

    @Override
    public void onDeleted(Group entity) {
        updateCurrentLocaleVariant();
    }

    /**
     * Ignores which group changed and always passes the same fixed variant.
     */
    private void updateCurrentLocaleVariant() {
        messageAccessor.setCurrentLocaleVariant("");
    }

    @Override
    public void initialize() {
        updateCurrentLocaleVariant();
        entityManager.addListener(Group.class, this);
    }

}
