/*
 * Persistent, cached entity that groups a set of departments under one connection id, with
 * optional representative users and two flags. Each setter, and addRepresentativeSupplier, places
 * its field change between updating() and update() from PersistedEntity, so every change goes
 * through that base class's change handling in the same order. A new mutator should keep that
 * order. Departments reach JSON as a list of ids through getDepartmentsIds, and connectionId
 * serves as the object's XML identifier.
 */
package resto.franchise;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.collect.Sets;

import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlID;
import javax.xml.bind.annotation.XmlRootElement;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.chain.corporation.DepartmentEntity;
import resto.db.ConverterProperties;
import resto.db.DataClass;
import resto.db.DefaultBool;
import resto.db.DefaultNull;
import resto.db.Entity;
import resto.db.Guid;
import resto.db.PersistedEntity;
import resto.db.RootCachedEntity;
import resto.db.Updatable;
import resto.db.loaders.PersistedEntityLoader;
import resto.front.User;
import resto.utils.collect.CollectionsUtil;

@DataClass
@RootCachedEntity(loader = PersistedEntityLoader.class)
@XmlRootElement
@XmlAccessorType(XmlAccessType.NONE)
public class ConnectionGroup extends PersistedEntity {
    @Updatable
    private String name;

    @Updatable
    @ConverterProperties(createField = false, createGetter = false, createSetter = false, createConstructorArg = false)
    @XmlID
    private Guid connectionId;

    @Updatable
    private Set<DepartmentEntity> departments;

    /**
     * Stays null until a set is passed in or addRepresentativeSupplier first runs, so readers must
     * handle null.
     */
    @Updatable
    @DefaultNull
    @Nullable
    private Set<User> representativeSuppliers;

    @Updatable
    @DefaultNull
    @Nullable
    private User representativeUser;

    @Updatable
    @DefaultBool(false)
    private boolean outer;

    @Updatable
    @DefaultBool(true)
    private boolean registered = true;

    public ConnectionGroup() {
    }

    /**
     * Leaves departments null; getDepartmentsIds treats it as empty.
     */
    public ConnectionGroup(Guid id, String name) {
        super(id);
        this.name = name;
    }

    @JsonProperty
    public List<Guid> getDepartmentsIds(){
        // A null departments set yields an empty id list.
        if (departments == null) {
            return Collections.emptyList();
        }
        // Each department contributes its id in the stored set's iteration order, so three
        // departments give a three-element list.
        return departments.stream().map(Entity::getId).collect(Collectors.toList());
    }

    @SuppressWarnings("unused")
    public String getName() {
        return name;
    }

    public void setName(String name) {
        updating();
        this.name = name;
        update();
    }

    public Guid getConnectionId() {
        return connectionId;
    }

    public void setConnectionId(@NotNull Guid connectionId) {
        updating();
        this.connectionId = connectionId;
        update();
    }

    @SuppressWarnings("unused")
    public Set<DepartmentEntity> getDepartments() {
        return departments;
    }

    public void setDepartments(Set<DepartmentEntity> departments) {
        updating();
        this.departments = departments;
        update();
    }

    @Nullable
    public Set<User> getRepresentativeSuppliers() {
        return representativeSuppliers;
    }

    public void setRepresentativeSuppliers(@Nullable Set<User> representativeSuppliers) {
        updating();
        this.representativeSuppliers = representativeSuppliers;
        update();
    }

    /**
     * Returns the result of Set.add: true for a new supplier, and false when an equal supplier is
     * already present, in which case the set is unchanged but update() still runs.
     */
    public boolean addRepresentativeSupplier(@NotNull User supplier) {
        updating();

        // The set is created lazily inside the updating()/update() bracket, so a null field
        // becomes a one-element set as part of the same change.
        if (representativeSuppliers == null) {
            representativeSuppliers = Sets.newHashSet();
        }

        boolean result = representativeSuppliers.add(supplier);
        update();

        return result;
    }

    @Nullable
    public User getRepresentativeUser() {
        return representativeUser;
    }

    public void setRepresentativeUser(@Nullable User representativeUser) {
        updating();
        this.representativeUser = representativeUser;
        update();
    }

    public boolean isOuter() {
        return outer;
    }

    public void setOuter(boolean outer) {
        updating();
        this.outer = outer;
        update();
    }

    @SuppressWarnings("unused")
    public boolean isRegistered() {
        return registered;
    }

    @SuppressWarnings("unused")
    public void setRegistered(boolean registered) {
        updating();
        this.registered = registered;
        update();
    }

    @Override
    protected String toStringOverride() {
        // Adds connectionId and the department count to the base description. The count comes
        // through CollectionsUtil.tryGetSize, since departments can still be null after the (Guid,
        // String) constructor.
        return String.format("%s {connectionId = %s, departments.size = %d}", super.toStringOverride(),
                connectionId, CollectionsUtil.tryGetSize(departments));
    }
}
