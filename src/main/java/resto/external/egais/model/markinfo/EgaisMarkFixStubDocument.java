/*
 * Stub document typed EGAIS_MARK_FIX; the public constructor attaches one department when given a
 * non-null id, else leaves departments unchanged.
 */
package resto.external.egais.model.markinfo;

import org.jetbrains.annotations.Nullable;

import resto.back.documents.DocumentType;
import resto.db.DataClass;
import resto.db.Guid;
import resto.external.egais.model.numbers.EgaisAbstractStubDocument;

@DataClass
public class EgaisMarkFixStubDocument extends EgaisAbstractStubDocument {
    /**
     * Protected, so only subclasses and same-package code can build an instance without the
     * department lookup.
     */
    protected EgaisMarkFixStubDocument() {}

    public EgaisMarkFixStubDocument(@Nullable Guid departmentId) {
        initDepartmentId(departmentId);
    }

    @Override
    public DocumentType getType() {
        return DocumentType.EGAIS_MARK_FIX;
    }
}
