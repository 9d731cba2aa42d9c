/*
 * Stub document of type OUTGOING_SCHEDULED_PAYMENT_ORDER, bound to the single department that the
 * public constructor sets on the StubDocument base.
 */
package resto.back.payments.schedule;

import java.util.Arrays;

import resto.back.documents.DocumentType;
import resto.back.documents.stub.StubDocument;
import resto.chain.corporation.DepartmentEntity;

public class OutgoingScheduledPaymentOrderStubDocument extends StubDocument {

    protected OutgoingScheduledPaymentOrderStubDocument() {
        super();
    }

    public OutgoingScheduledPaymentOrderStubDocument(final DepartmentEntity department) {
        super();
        // Arrays.asList gives a fixed-size one-element list.
        setDepartments(Arrays.asList(department));
    }

    @Override
    public DocumentType getType() {
        return DocumentType.OUTGOING_SCHEDULED_PAYMENT_ORDER;
    }

}
