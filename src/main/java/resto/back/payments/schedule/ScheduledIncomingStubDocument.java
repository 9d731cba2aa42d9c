/*
 * Stub document of type SCHEDULED_INCOMING; the public constructor attaches exactly one department
 * to the StubDocument base.
 */
package resto.back.payments.schedule;

import java.util.Collections;

import resto.back.documents.DocumentType;
import resto.back.documents.stub.StubDocument;
import resto.chain.corporation.DepartmentEntity;

public class ScheduledIncomingStubDocument extends StubDocument {
    protected ScheduledIncomingStubDocument() {
        super();
    }

    public ScheduledIncomingStubDocument(final DepartmentEntity department) {
        super();
        // singletonList yields an immutable one-element list.
        setDepartments(Collections.singletonList(department));
    }
    @Override
    public DocumentType getType() {
        return DocumentType.SCHEDULED_INCOMING;
    }
}
