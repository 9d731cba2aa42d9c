/*
 * Stub document whose type cannot be read: getType always throws UnsupportedOperationException.
 */
package resto.back.documents;

import resto.back.documents.stub.StubDocument;

public class PetroleumStubDocument extends StubDocument {

    @Override
    public DocumentType getType() {
        throw new UnsupportedOperationException();
    }

}
