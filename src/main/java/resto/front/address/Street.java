/*
 * A Hibernate entity for a street, with an optional City, an optional external id and a deleted
 * flag. It carries revision data (revisionPart, timestamp, timestampId) through getter and setter
 * pairs from WithLocalRevision and WithGlobalRevision. Static ComparableProperty constants name
 * its fields for queries.
 */
package resto.front.address;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Table;

import org.hibernate.annotations.AccessType;
import org.hibernate.annotations.Type;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.db.CachedEntity;
import resto.db.ConstructorWithoutArgs;
import resto.db.DataClass;
import resto.db.DefaultBool;
import resto.db.DefaultNull;
import resto.db.DefaultNumber;
import resto.db.DependsOn;
import resto.db.FrontSourceEntity;
import resto.db.Guid;
import resto.db.RootCachedEntity;
import resto.db.TableIndex;
import resto.db.TableIndexes;
import resto.db.hibernate.ComparableProperty;
import resto.db.loaders.NonCachingHibernateEntityLoader;
import resto.replication.WithGlobalRevision;
import resto.replication.WithLocalRevision;

/**
 * Улица города доставки. Хранится в отдельной таблице, не кэшируется.
 */
@Entity
@RootCachedEntity(loader = NonCachingHibernateEntityLoader.class)
@AccessType("field")
@DataClass
@Table(name = "Street")
@TableIndexes({
        // A composite index on revision, revisionPart and id, plus single indexes on name and
        // externalId, serve lookups in revision order, by name and by external id.
        @TableIndex(columnNames = {"revision", "revisionPart", "id"}),
        @TableIndex(columnNames = {"name"}),
        @TableIndex(columnNames = {"externalId"})
})
@DependsOn(City.class)
@FrontSourceEntity
public class Street extends CachedEntity implements WithLocalRevision, WithGlobalRevision {

    // Each constant's string must match a field name exactly, so NAME refers to the name field;
    // renaming a field without updating its constant breaks queries built from it.
    public static final ComparableProperty<String> NAME = new ComparableProperty<>("name");
    public static final ComparableProperty<City> CITY = new ComparableProperty<>("city");
    public static final ComparableProperty<Boolean> DELETED = new ComparableProperty<>("deleted");
    public static final ComparableProperty<String> EXTERNAL_ID = new ComparableProperty<>("externalId");
    public static final ComparableProperty<Integer> REVISION_PART_PROPERTY = new ComparableProperty<>("revisionPart");

    @Column
    @NotNull
    private String name;

    @Type(type = "resto.db.hibernate.type.ReferenceEntityType")
    @Nullable
    private City city;

    /** Идентификатор улицы в КЛАДР */
    @DefaultNull
    @Nullable
    private String externalId;

    @Column
    @DefaultBool(false)
    private boolean deleted;

    // Defaults to 0 when no value is stored; read and written through the revision interface
    // accessors.
    @DefaultNumber(0)
    private int revisionPart;

    // Defaults to 1, not 0, when absent.
    @DefaultNumber(1)
    private long timestamp;

    // Null until setTimestampId is called.
    @DefaultNull
    @Type(type = "resto.db.hibernate.type.GuidType")
    @Nullable
    private Guid timestampId;

    @ConstructorWithoutArgs
    protected Street() {
    }

    public Street(@NotNull String name, @Nullable City city, @Nullable String externalId) {
        // Each new street gets a fresh Guid, so two streets built with the same name and city have
        // distinct ids.
        super(Guid.next());
        this.name = name;
        this.city = city;
        this.externalId = externalId;
    }

    @NotNull
    public String getName() {
        return name;
    }

    public void setName(@NotNull String name) {
        this.name = name;
    }

    @Nullable
    public City getCity() {
        return city;
    }

    @Nullable
    public String getExternalId() {
        return externalId;
    }

    public void setExternalId(@Nullable String externalId) {
        this.externalId = externalId;
    }

    public boolean isDeleted() {
        return deleted;
    }

    public void setDeleted(boolean deleted) {
        this.deleted = deleted;
    }

    @Override
    public int getRevisionPart() {
        return revisionPart;
    }

    @Override
    public void setRevisionPart(int revisionPart) {
        this.revisionPart = revisionPart;
    }

    @Override
    public long getTimestamp() {
        return timestamp;
    }

    @Override
    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    @Override
    @Nullable
    public Guid getTimestampId() {
        return timestampId;
    }

    @Override
    public void setTimestampId(@Nullable Guid timestampId) {
        this.timestampId = timestampId;
    }

    @Override
    public String toString() {
        // A street without a city or external id prints as "Street <id> 'Lenin' (city null,
        // externalId null)".
        return String.format("Street %s '%s' (city %s, externalId %s)", getId(), name, city, externalId);
    }
}
