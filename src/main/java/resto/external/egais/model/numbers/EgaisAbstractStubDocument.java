/*
 * Base for stub documents: getExternalDocumentType looks up type info for the concrete subclass,
 * and initDepartmentId lets subclass constructors bind one department by id.
 */
package resto.external.egais.model.numbers;

import java.util.Collections;

import org.jetbrains.annotations.Nullable;

import resto.back.documents.stub.StubDocument;
import resto.chain.corporation.DepartmentEntity;
import resto.core.RestoServiceLocator;
import resto.db.DataClass;
import resto.db.EntityManager;
import resto.db.Guid;
import resto.external.ExternalDocumentTypeInfo;
import resto.external.ExternalDocumentTypesResolver;

@DataClass
public abstract class EgaisAbstractStubDocument extends StubDocument {

    public ExternalDocumentTypeInfo<?, ?> getExternalDocumentType() {
        final ExternalDocumentTypesResolver documentTypesResolver = RestoServiceLocator.get(ExternalDocumentTypesResolver.class);
        // Keyed by the runtime class, so each subclass gets its own entry without overriding this.
        return documentTypesResolver.resolve(getClass());
    }

    protected void initDepartmentId(@Nullable Guid departmentId) {
        // A null id leaves departments untouched; otherwise the loaded department becomes its only
        // element, in an immutable singleton set.
        if (departmentId != null) {
            final EntityManager em = RestoServiceLocator.get(EntityManager.class);
            final DepartmentEntity dept = em.getStrict(DepartmentEntity.class, departmentId);
            departments = Collections.singleton(dept);
        }
    }
}
