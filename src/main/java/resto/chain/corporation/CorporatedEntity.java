/*
 * Base type for nodes of the corporate tree: each node has a name, a description, an optional GS1
 * code and a parent link. Each setter places its write between updating() and update(). Upward
 * walks along the parent links find the nearest ancestor of a given type, the closest node that
 * carries a GS1 code, or the owning department. checkParents reports a missing parent into
 * ValidationInfo, and subclasses supply the after-save, after-update and after-delete hooks.
 */
package resto.chain.corporation;

import com.google.common.base.Function;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlIDREF;
import javax.xml.bind.annotation.XmlSeeAlso;
import javax.xml.bind.annotation.XmlTransient;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.db.ByValue;
import resto.db.DataClass;
import resto.db.DefaultNull;
import resto.db.Guid;
import resto.db.PersistedEntity;
import resto.db.RootCachedEntity;
import resto.db.Updatable;
import resto.db.loaders.PersistedEntityLoader;
import resto.localization.LocalizationUtil;
import resto.localization.LocalizedMessages;
import resto.utils.Exceptions;
import resto.utils.Named;
import resto.validate.ValidationInfo;

@RootCachedEntity(loader = PersistedEntityLoader.class)
@DataClass
@XmlTransient
@XmlSeeAlso({CentralOffice.class, CentralStore.class, Corporation.class, Department.class, DepartmentEntity.class, JurPerson.class, Manufacture.class, OrgDevelopment.class, SalePoint.class})
public abstract class CorporatedEntity extends PersistedEntity implements Named {

    @XmlElement
    @Updatable
    private String description = "";

    @XmlElement
    @Updatable
    private String name = "";

    @DefaultNull
    @Updatable
    @Nullable
    private String gln;

    @XmlElement
    @XmlIDREF
    @Updatable
    private CorporatedEntity parent;

    @SuppressWarnings("unused")
    protected CorporatedEntity() {
    }


    protected CorporatedEntity(Guid id, String name) {
        super(id);
        this.name = name;
        // Entities built by these constructors start as roots; setParent attaches them to the tree
        // later.
        this.parent = null;
    }

    /**
     * Для справочных сущностей конструктор
     */
    protected CorporatedEntity(Guid id, LocalizedMessages resourceId) {
        super(id);
        // The name is looked up from the message resource once, at construction, and is stored as
        // plain text from then on.
        this.name = LocalizationUtil.getMessage(resourceId);
        this.parent = null;
    }

    /**
     * @param description описание сущности
     */
    public void setDescription(String description) {
        // Each setter keeps the same order: updating(), then the field write, then update().
        this.updating();
        this.description = description;
        this.update();
    }

    /**
     * @return описание сущности
     */
    public String getDescription() {
        return description;
    }

    /**
     * Получение кода GS1
     * @return GS1
     */
    @Nullable
    public String getGln() {
        return gln;
    }

    /**
     * Установка кода GS1
     * @param gln GS1
     */
    public void setGln(@Nullable String gln) {
        this.updating();
        this.gln = gln;
        this.update();
    }

    /**
     * @return первый не NULL-ый GS1 этой или родительской сущности,
     * либо NULL, если таких GS1 не найдено
     */
    @Nullable
    public String getFirstNotNullGln() {
        CorporatedEntity entity = getFirstNotNullGlnEntity();
        return entity != null ? entity.getGln() : null;
    }

    /**
     * @return первая не NULL-ая сущность-источник для получения GS1-кода,
     * либо NULL, если такая сущность не найдена
     */
    @Nullable
    public CorporatedEntity getFirstNotNullGlnEntity() {
        // The walk starts at this entity, so its own GS1 code wins over any ancestor's. For
        // example, a department without a code under a legal entity that has one returns the legal
        // entity. If no node up to the root has a code, the result is null.
        CorporatedEntity current = this;
        while (current != null) {
            if (current.getGln() != null) {
                return current;
            }
            current = current.getParent();
        }
        return null;
    }

    public void setParent(CorporatedEntity parent) {
        this.updating();
        this.parent = parent;
        this.update();
    }

    public CorporatedEntity getParent() {
        return parent;
    }

    /**
     * Возвращает ближайшее родительское торговое подразделение. Если не находит подразделения,
     * то корпорация некорректно связана.
     */
    @NotNull
    public DepartmentEntity getDepartment() {
        // getParentOfType starts at the parent, so a DepartmentEntity calling this gets an
        // ancestor department, never itself.
        DepartmentEntity department = getParentOfType(DepartmentEntity.class);
        if (department == null) {
            throw Exceptions.illegalState("Cannot get department for %s", this);
        }
        return department;
    }

    @Override
    public String getName() {
        return name;
    }

    /**
     * Установить название сущности
     */
    public void setName(String newName) {
        updating();
        name = newName;
        update();
    }

    // No-op hooks by default; subclasses may override them to act before a delete or an update.
    public void onBeforeDeleted(ByValue<? extends CorporatedEntity> byValue) {
    }

    public void onBeforeUpdated(ByValue<? extends CorporatedEntity> byValue) {
    }

    public abstract void onAfterSaved();

    public abstract void onAfterUpdated();

    public abstract void onAfterDeleted();

    protected <T> void checkParents(ValidationInfo info, Class<T> parentType) {
        String typeName = parentType.getSimpleName();
        // A root entity gets only the "must have parent" error. Otherwise, a chain with no
        // ancestor of parentType gets "must have" plus the simple class name, for example "must
        // have JurPerson".
        if (getParent() == null) {
            info.error(this + " must have parent", null);
        } else {
            T t = getParentOfType(parentType);
            if (t == null) {
                info.error(this + " must have " + typeName, null);
            }
        }
    }

    @Nullable
    public <T> T getParentOfType(@NotNull Class<T> resultType) {
        // The search starts at the parent, not at this entity. isInstance also matches subclasses,
        // so asking for DepartmentEntity matches CentralOffice or CentralStore too.
        CorporatedEntity current = getParent();
        while (current != null) {
            if (resultType.isInstance(current)) {
                return resultType.cast(current);
            }
            current = current.getParent();
        }
        return null;
    }

    // Wraps getParentOfType as a Guava Function for use in collection transforms; inputs without
    // such an ancestor map to null.
    public static <T> Function<CorporatedEntity, T> getParentOfTypeFunction(@NotNull final Class<T> parentType) {return new Function<CorporatedEntity, T>() {
        @Nullable
        @Override
        public T apply(CorporatedEntity input) {
            return input.getParentOfType(parentType);
        }
    };
    }
}
