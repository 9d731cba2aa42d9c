/*
 * Models an outgoing cash order as a stub document whose type is always OUTGOING_CASH_ORDER, with
 * one shared numbering loader built with the flag false.
 */
package resto.back.accounting;

import resto.back.documents.DocumentType;
import resto.back.documents.stub.StubDocument;
import resto.db.ConstructorWithoutArgs;
import resto.db.DataClass;

/**
 * Расходный кассовый ордер
 */
@DataClass
public class OutgoingCashOrder extends StubDocument {
	/** Нумерация расходных кассовых ордеров */
	public static final CashOrderNumbersLoader NUMBERS_LOADER = new CashOrderNumbersLoader(false);

	@ConstructorWithoutArgs(publicInSharp = true)
	protected OutgoingCashOrder() {
	}

	@Override
	public DocumentType getType() {
		return DocumentType.OUTGOING_CASH_ORDER;
	}
}
