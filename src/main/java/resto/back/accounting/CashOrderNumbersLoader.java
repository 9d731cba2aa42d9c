/*
 * Loads the cash order numbers used by document numbering, for one direction of cash orders. The
 * constructor flag picks one of two fixed sets of transaction types. loadDocumentNumbers queries
 * accounting transactions of those types within a date range. isCorrespondingTransactionType tests
 * a single type against the same set.
 */
package resto.back.accounting;

import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;

import org.hibernate.criterion.Restrictions;

import resto.back.documents.numbering.DocumentNumbersLoader;
import resto.db.hibernate.HibernateUtil;

@SuppressWarnings("unchecked")
public class CashOrderNumbersLoader implements DocumentNumbersLoader {

    /**
     * Types counted when the direction flag is true.
     */
    private final static Set<TransactionType> INCOMING_CASH_ORDER_TRANSACTION_TYPES = new HashSet<>(
            Arrays.asList(
                TransactionType.PAYIN,
                TransactionType.OUTGOING_SERVICE_PAYMENT,
                TransactionType.OUTGOING_DOCUMENT_PAYMENT,
                TransactionType.OUTGOING_SALES_DOCUMENT_PAYMENT));

    /**
     * Types counted when the direction flag is false.
     */
    private final static Set<TransactionType> OUTGOING_CASH_ORDER_TRANSACTION_TYPES = new HashSet<>(
            Arrays.asList(
                TransactionType.PAYOUT,
                TransactionType.ADVANCE,
                TransactionType.INVOICE_PAYMENT,
                TransactionType.INVOICE_PAYMENT_AUTO,
                TransactionType.INCOMING_SERVICE_PAYMENT,
                TransactionType.INCOMING_SERVICE_PAYMENT_AUTO
    ));

    private boolean cashOrderDirection;
    private final Set<TransactionType> transactionTypes;


    /**
     * true selects the incoming type set and false the outgoing one. The shared static set is kept
     * as is, so both fields hold their values from construction onwards.
     */
    public CashOrderNumbersLoader(boolean cashOrderDirection) {
        this.cashOrderDirection = cashOrderDirection;
        this.transactionTypes =    cashOrderDirection
                ? INCOMING_CASH_ORDER_TRANSACTION_TYPES
                : OUTGOING_CASH_ORDER_TRANSACTION_TYPES;
    }

    @Override
    public Collection<String> loadDocumentNumbers(Date dateFrom, Date dateTo) {
        // The query skips rows whose cash order number is null or empty, using raw SQL. It filters
        // the date with betweenIncludingLower(dateFrom, dateTo) and returns only the
        // CASH_ORDER_NUMBER column.
        Collection<String> result;
        //noinspection unchecked
        result = HibernateUtil.fetchAll(AccountingTransaction.class, HibernateUtil.and(
                Restrictions.sqlRestriction("cashOrderNumber IS NOT NULL AND cashOrderNumber <> ''"),
                AccountingTransaction.DATE.betweenIncludingLower(dateFrom, dateTo),
                AccountingTransaction.TYPE.isIn(getTransactionTypes())), AccountingTransaction.CASH_ORDER_NUMBER.typedValue());

        return result;
    }

    public Set<TransactionType> getTransactionTypes() {
        return transactionTypes;
    }

    /**
     * Uses the same set as the query, so this check agrees with which transactions' numbers were
     * loaded.
     */
    public boolean isCorrespondingTransactionType(TransactionType transactionType) {
        return transactionTypes.contains(transactionType);
    }
}
