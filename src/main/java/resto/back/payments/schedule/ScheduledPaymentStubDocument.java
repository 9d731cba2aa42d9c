/*
 * Stub document of type SCHEDULED_PAYMENT, tied to the one department given to the public
 * constructor; the protected constructor leaves departments to the base class.
 */
package resto.back.payments.schedule;

import java.util.Arrays;

import resto.back.documents.DocumentType;
import resto.back.documents.stub.StubDocument;
import resto.chain.corporation.DepartmentEntity;

public class ScheduledPaymentStubDocument extends StubDocument {

    protected ScheduledPaymentStubDocument() {
        super();
    }

    public ScheduledPaymentStubDocument(final DepartmentEntity department) {
        super();
        setDepartments(Arrays.asList(department));
    }

    @Override
    public DocumentType getType() {
        return DocumentType.SCHEDULED_PAYMENT;
    }

}
