/*
 * Stub document for requesting form A from EGAIS, tied to an optional department and always
 * reporting type EGAIS_QUERY_FORM_A.
 */
package resto.external.egais.model.entities;

import org.jetbrains.annotations.Nullable;

import resto.back.documents.DocumentType;
import resto.db.DataClass;
import resto.db.Guid;
import resto.external.egais.model.numbers.EgaisAbstractStubDocument;

/**
 * Запрос формы А из ЕГАИС
 *
 */
@DataClass
public class EgaisQueryFormAStubDocument extends EgaisAbstractStubDocument {

    /**
     * Leaves the department unset.
     */
    public EgaisQueryFormAStubDocument() {
    }

    /**
     * A null department id is accepted and handed to the superclass as is.
     */
    public EgaisQueryFormAStubDocument(@Nullable Guid departmentId) {
        initDepartmentId(departmentId);
    }

    @Override
    public DocumentType getType() {
        return DocumentType.EGAIS_QUERY_FORM_A;
    }
}
