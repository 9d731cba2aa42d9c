/*
 * Stub document for requesting the organization list from EGAIS, tied to an optional department
 * and always reporting type EGAIS_QUERY_ORGANIZATION.
 */
package resto.external.egais.model.entities;

import org.jetbrains.annotations.Nullable;

import resto.back.documents.DocumentType;
import resto.db.DataClass;
import resto.db.Guid;
import resto.external.egais.model.numbers.EgaisAbstractStubDocument;

/**
 * Запрос списка организаций из ЕГАИС
 *
 */
@DataClass
public class EgaisQueryOrganizationStubDocument extends EgaisAbstractStubDocument {

    /**
     * Leaves the department unset.
     */
    public EgaisQueryOrganizationStubDocument() {
    }

    /**
     * A null department id is accepted and handed to the superclass as is.
     */
    public EgaisQueryOrganizationStubDocument(@Nullable Guid departmentId) {
        initDepartmentId(departmentId);
    }

    @Override
    public DocumentType getType() {
        return DocumentType.EGAIS_QUERY_ORGANIZATION;
    }
}
