/*
 * Stub document of type INCOMING_SCHEDULED_PAYMENT_ORDER, attached to exactly one department when
 * built through its public constructor.
 */
package resto.back.payments.schedule;

import java.util.Collections;

import resto.back.documents.DocumentType;
import resto.back.documents.stub.StubDocument;
import resto.chain.corporation.DepartmentEntity;

public class IncomingScheduledPaymentOrderStubDocument extends StubDocument {

    protected IncomingScheduledPaymentOrderStubDocument() {
    }

    public IncomingScheduledPaymentOrderStubDocument(DepartmentEntity department) {
        // Wraps the department in an immutable one-element list before handing it to
        // setDepartments.
        setDepartments(Collections.singletonList(department));
    }

    @Override
    public DocumentType getType() {
        return DocumentType.INCOMING_SCHEDULED_PAYMENT_ORDER;
    }
}
