/*
 * Payment line bound to an invoice document. All its state and behaviour come from
 * AbstractDocumentPaymentItem, and the public constructor passes the document, sum, date, source
 * account and optional cash flow category straight to it.
 */
package resto.back.store;

import java.math.BigDecimal;
import java.util.Date;

import org.jetbrains.annotations.Nullable;

import resto.back.accounting.AbstractDocumentPaymentItem;
import resto.back.accounting.Account;
import resto.back.accounting.CashFlowCategory;
import resto.db.DataClass;

@DataClass
public class InvoicePaymentItem extends AbstractDocumentPaymentItem<AbstractInvoiceDocument<?>> {
    protected InvoicePaymentItem() {
    }

    public InvoicePaymentItem(AbstractInvoiceDocument<?> document,
                              BigDecimal sum,
                              Date date,
                              Account accountFrom,
                              @Nullable CashFlowCategory cashFlowCategory) {
        super(document, sum, date, accountFrom, cashFlowCategory);
    }
}
