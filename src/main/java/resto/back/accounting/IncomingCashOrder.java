/*
 * Represents an incoming cash order as a stub document that reports INCOMING_CASH_ORDER as its
 * type. All instances share one static CashOrderNumbersLoader created with the argument true.
 */
package resto.back.accounting;

import resto.back.documents.DocumentType;
import resto.back.documents.stub.StubDocument;
import resto.db.ConstructorWithoutArgs;
import resto.db.DataClass;

/**
 * Приходный кассовый ордер
 */
@DataClass
public class IncomingCashOrder extends StubDocument {

    public static final CashOrderNumbersLoader NUMBERS_LOADER = new CashOrderNumbersLoader(true);

    @ConstructorWithoutArgs(publicInSharp = true)
    public IncomingCashOrder() {
    }

    @Override
    public DocumentType getType() {
        return DocumentType.INCOMING_CASH_ORDER;
    }
}
