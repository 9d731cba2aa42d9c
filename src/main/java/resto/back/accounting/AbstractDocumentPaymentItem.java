/*
 * Holds the data for one payment against an invoice-type document: the document, the amount, the
 * payment date, the source account and an optional cash-flow category. Subclasses fix the document
 * type through T, and all values are set once in the constructor and only read afterwards.
 */
package resto.back.accounting;

import java.math.BigDecimal;
import java.util.Date;

import org.jetbrains.annotations.Nullable;

import resto.back.store.AbstractInvoiceDocument;
import resto.db.DataClass;
import resto.utils.DateUtils;
import resto.utils.Named;

/**
 * T is restricted to invoice documents so getDocument() returns the concrete document type with no
 * cast.
 */
@DataClass
public abstract class AbstractDocumentPaymentItem<T extends AbstractInvoiceDocument<?>> {
    private final T document;
    private final BigDecimal sum;
    private final Date date;
    private final Account accountFrom;
    @Nullable private final CashFlowCategory cashFlowCategory;

    /**
     * Used by the data-class framework; every field is null after this constructor, and toString()
     * handles a null document.
     */
    protected AbstractDocumentPaymentItem() {
        document = null;
        sum = null;
        date = null;
        accountFrom = null;
        cashFlowCategory = null;
    }

    protected AbstractDocumentPaymentItem(T document, BigDecimal sum, Date date, Account accountFrom, @Nullable CashFlowCategory cashFlowCategory) {
        this.document = document;
        this.sum = sum;
        this.date = DateUtils.copyDate(date);
        this.accountFrom = accountFrom;
        this.cashFlowCategory = cashFlowCategory;
    }

    public T getDocument() {
        return document;
    }

    public BigDecimal getSum() {
        return sum;
    }

    public Date getDate() {
        return date;
    }

    public Account getAccountFrom() {
        return accountFrom;
    }

    @Nullable
    public CashFlowCategory getCashFlowCategory() {
        return cashFlowCategory;
    }

    /**
     * Writes the document as type, id and number, each printed as null when there is no document,
     * and the date as yyyy-MM-dd HH:mm:ss; %<tT reuses the date argument for the time part.
     */
    @Override
    public String toString() {
        return String.format("%s{document=%s[%s]{#%s}, sum=%s, date=%tF %<tT, accountFrom='%s', cashFlowCategory='%s'}",
            getClass().getSimpleName(),
            document == null ? null : document.getClass().getSimpleName(),
            document == null ? null : document.getId(),
            document == null ? null : document.getDocumentNumber(),
            sum,
            date,
            Named.FUNCTION_NAME.apply(accountFrom),
            Named.FUNCTION_NAME.apply(cashFlowCategory));
    }
}
