/*
 * A persisted, root-cached setting that assigns a number template to one document type for one
 * corporated entity, which may be a corporation, a department or some level in between. The public
 * constructor gives the setting a fresh Guid and saves it at once. Each setter wraps its change in
 * updating() before and update() after. Department access is not stored; getDepartments derives it
 * from the entity on each call, and setDepartments ignores its input.
 */
package resto.back.documents.numbering;

import com.google.common.collect.Sets;

import java.util.Set;

import org.hibernate.annotations.Type;
import org.hibernate.validator.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.back.documents.DocumentType;
import resto.chain.corporation.CorporatedEntity;
import resto.chain.corporation.Corporation;
import resto.chain.corporation.DepartmentEntity;
import resto.chain.corporation.MultiDepartmentableEntity;
import resto.core.RestoServiceLocator;
import resto.db.DefaultString;
import resto.db.EntityManager;
import resto.db.Guid;
import resto.db.PersistedEntity;
import resto.db.RootCachedEntity;
import resto.db.loaders.PersistedEntityLoader;

@RootCachedEntity(
        loader = PersistedEntityLoader.class
)
public class DocumentNumberingSettings extends PersistedEntity implements MultiDepartmentableEntity {

    @Type(type = "resto.db.hibernate.type.ReferenceEntityType")
    @NotNull
    private CorporatedEntity corporatedEntity;

    @NotNull
    private DocumentType documentType;

    /**
     * When no value is stored, the template defaults to the string "####".
     */
    @DefaultString(value = "####")
    @NotNull
    private String template;

    protected DocumentNumberingSettings() {

    }

    /**
     * Calls save() itself, so a setting is persisted as soon as it is constructed.
     */
    public DocumentNumberingSettings(CorporatedEntity corporatedEntity, DocumentType documentType, String template) {
        super(Guid.next());
        this.corporatedEntity = corporatedEntity;
        this.documentType = documentType;
        this.template = template;
        save();
    }

    @org.jetbrains.annotations.NotNull
    public CorporatedEntity getCorporatedEntity() {
        return corporatedEntity;
    }

    public void setCorporatedEntity(@org.jetbrains.annotations.NotNull CorporatedEntity corporatedEntity) {
        // updating() has to run before the field changes and update() after it; all three setters
        // use this same pattern.
        updating();
        this.corporatedEntity = corporatedEntity;
        update();
    }

    @org.jetbrains.annotations.NotNull
    public DocumentType getDocumentType() {
        return documentType;
    }

    public void setDocumentType(@org.jetbrains.annotations.NotNull DocumentType documentType) {
        updating();
        this.documentType = documentType;
        update();
    }

    public String getTemplate() {
        return template;
    }

    public void setTemplate(String template) {
        updating();
        this.template = template;
        update();
    }

    @Nullable
    @Override
    public Set<DepartmentEntity> getDepartments() {
        // A corporation-level setting returns null rather than a set of departments.
        if (corporatedEntity instanceof Corporation) {
            return null;
        } else if (corporatedEntity instanceof DepartmentEntity) {
            // A department-level setting covers exactly that one department.
            return Sets.newHashSet((DepartmentEntity) getCorporatedEntity());
        } else {
            // Any other entity is an intermediate level. The setting covers every non-deleted
            // department that has this entity somewhere in its parent chain. For example, if
            // department D has parent G and G has parent C, a setting on G includes D, while a
            // setting on a sibling group H does not. Each call loads all departments and walks
            // every chain.
            EntityManager entityManager = RestoServiceLocator.get(EntityManager.class);
            Set<DepartmentEntity> result = Sets.newHashSet();

            for (DepartmentEntity departmentEntity : entityManager.getAllNotDeletedCopy(DepartmentEntity.class)) {
                // The walk climbs one parent at a time and stops when getParent() returns null.
                // The inner break ends the walk at the first match, so a department is added only
                // once.
                for (CorporatedEntity parent = departmentEntity.getParent(); parent != null; parent = parent.getParent()) {
                    if (corporatedEntity.equals(parent)) {
                        result.add(departmentEntity);
                        break;
                    }
                }
            }

            return result;
        }
    }

    /**
     * Any set passed in is dropped, because access always comes from the corporated entity through
     * getDepartments.
     */
    @Override
    public void setDepartments(Set<DepartmentEntity> departments) {
        // do nothing, доступы определяются по вышестоящей сущности!
    }

    @Override
    protected String toStringOverride() {
        // Renders as base text ({entity,type} -> "template").
        return String.format("%s ({%s,%s} -> \"%s\")",
                super.toStringOverride(),
                getCorporatedEntity(),
                getDocumentType(),
                getTemplate());
    }
}
