/*
 * Stub document for a balance query to EGAIS, tied to an optional department and always reporting
 * type EGAIS_BALANCE_QUERY.
 */
package resto.external.egais.model.balance;

import org.jetbrains.annotations.Nullable;

import resto.back.documents.DocumentType;
import resto.db.DataClass;
import resto.db.Guid;
import resto.external.egais.model.numbers.EgaisAbstractStubDocument;

/**
 * Запрос остатков в ЕГАИС
 *
 */
@DataClass
public class EgaisBalanceStubDocument extends EgaisAbstractStubDocument {

	/**
	 * Sets no department; because it is protected, other callers must use the Guid constructor.
	 */
	protected EgaisBalanceStubDocument() {

	}


    public EgaisBalanceStubDocument(@Nullable Guid departmentId) {
        initDepartmentId(departmentId);
    }

    /**
     * Fixed type that tells this stub apart from other EgaisAbstractStubDocument subclasses.
     */
    @Override
    public DocumentType getType() {
        return DocumentType.EGAIS_BALANCE_QUERY;
    }
}
