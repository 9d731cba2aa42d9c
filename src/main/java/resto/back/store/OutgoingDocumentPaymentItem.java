/*
 * Payment item linking an outgoing invoice document to a sum, date, source account and optional
 * cash-flow category; it adds no state or logic beyond forwarding these to
 * AbstractDocumentPaymentItem.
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
public class OutgoingDocumentPaymentItem extends AbstractDocumentPaymentItem<AbstractInvoiceDocument<?>> {

    protected OutgoingDocumentPaymentItem() {
    }

    public OutgoingDocumentPaymentItem(AbstractInvoiceDocument<?> document, BigDecimal sum, Date date, Account accountFrom, @Nullable CashFlowCategory cashFlowCategory) {
        super(document, sum, date, accountFrom, cashFlowCategory);
    }
}
