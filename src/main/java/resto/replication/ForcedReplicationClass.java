/*
 * Hibernate entity that records a class name forced into replication, together with a reason and
 * onlyNew/onlyUpdate flags. The flags are boxed Booleans, and the is* getters read them so that
 * null counts as false. Both public constructors assign a fresh Guid and set the name and reason.
 * The four-argument one also rejects onlyNew and onlyUpdate together.
 */
package resto.replication;

import javax.persistence.Entity;

import org.hibernate.annotations.AccessType;
import org.hibernate.validator.NotNull;

import resto.db.CachedEntity;
import resto.db.Guid;
import resto.db.RootCachedEntity;
import resto.db.loaders.CachingHibernateEntityLoader;

@Entity
@AccessType("field")
@RootCachedEntity(loader = CachingHibernateEntityLoader.class)
public class ForcedReplicationClass extends CachedEntity {

    @NotNull
    @org.jetbrains.annotations.NotNull
    private String className;

    /**
     * Boxed so that a stored null is possible. isOnlyNew maps null to false.
     */
    private Boolean onlyNew = false;

    private Boolean onlyUpdate = false;

    private String reason;

    protected ForcedReplicationClass() {
        // The empty string keeps the non-null rule for className.
        className = "";
    }

    public ForcedReplicationClass(@org.jetbrains.annotations.NotNull String className, @org.jetbrains.annotations.NotNull String reason) {
        // Each new instance gets its own id from Guid.next().
        super(Guid.next());
        this.className = className;
        this.reason = reason;
    }

    public ForcedReplicationClass(@org.jetbrains.annotations.NotNull String className, @org.jetbrains.annotations.NotNull String reason, boolean onlyNew, boolean onlyUpdate) {
        this(className, reason);
        // Checked after the name and reason are set, but before either flag is changed from false.
        if (onlyNew && onlyUpdate) {
            throw new IllegalArgumentException("OnlyNew and onlyUpdate cannot be set at the same time");
        }
        this.onlyNew = onlyNew;
        this.onlyUpdate = onlyUpdate;
    }

    public int getItemsCount() {
        return 0;
    }

    public String getReason() {
        return reason;
    }

    @org.jetbrains.annotations.NotNull
    public String getClassName() {
        return className;
    }

    public void setClassName(@org.jetbrains.annotations.NotNull String className) {
        this.className = className;
    }

    public boolean isOnlyNew() {
        // Null and FALSE both give false.
        return Boolean.TRUE.equals(onlyNew);
    }

    public boolean isOnlyUpdate() {
        return Boolean.TRUE.equals(onlyUpdate);
    }

    @Override
    public String toStringOverride() {
        // Flags are printed through the is* getters, so a stored null shows as false.
        return String.format("ForcedReplicationClass{id=%s, className='%s', reason=%s, onlyNew=%s, onlyUpdate=%s}", getId(), className, reason, isOnlyNew(), isOnlyUpdate());
    }
}
