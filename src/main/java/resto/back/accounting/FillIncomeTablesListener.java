/*
 * Keeps two income tables in step with accounting transactions: one for every store-income
 * transaction and one for INVOICE transactions only. After initialize registers the listener with
 * the entity manager, create and post-update events add the transaction's sum and amountTo into
 * the row for its store, product and rounded date. Pre-update and delete events subtract them
 * again, so an edit first removes the old values and then adds the new ones. A row whose sum and
 * amount both drop to zero is deleted, and any other result is written back through insertItem. An
 * INVOICE transaction whose part type is also a store income is counted in both tables.
 */
package resto.back.accounting;

import java.math.BigDecimal;
import java.util.Date;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.RestoException;
import resto.back.reports.StoreProductPair;
import resto.back.store.Store;
import resto.back.store.recompute.AbstractPriceTableItem;
import resto.back.store.recompute.PriceTableAllIncome;
import resto.back.store.recompute.PriceTableAllIncomeItem;
import resto.back.store.recompute.PriceTableInvoiceIncome;
import resto.back.store.recompute.PriceTableInvoiceIncomeItem;
import resto.back.store.recompute.ProductValue;
import resto.config.ServerComponent;
import resto.db.EntityManager;
import resto.db.ObjectEventListener;
import resto.db.hibernate.HibernateUtil;
import resto.utils.DateUtils;
import resto.utils.DecimalUtils;
import resto.utils.log4j.RestoLogger;

/**
 * Слушатель проводок, заполняющий таблицы приходов (все приходы и приходы по накладным)
 */
public class FillIncomeTablesListener implements ObjectEventListener<AccountingTransaction>,
                                                 ServerComponent {
    private static final RestoLogger LOG = RestoLogger.getLogger();

    @NotNull
    private final EntityManager em;
    @NotNull
    private final PriceTableAllIncome priceTableAllIncome;
    @NotNull
    private final PriceTableInvoiceIncome priceTableInvoiceIncome;

    public FillIncomeTablesListener(@NotNull final EntityManager em, @NotNull final PriceTableAllIncome priceTableAllIncome, @NotNull final PriceTableInvoiceIncome priceTableInvoiceIncome) {
        this.em = em;
        this.priceTableAllIncome = priceTableAllIncome;
        this.priceTableInvoiceIncome = priceTableInvoiceIncome;
    }

    @Override
    public void initialize() {
        // The on* callbacks below are reached through this registration with em for
        // AccountingTransaction events.
        this.em.addListener(AccountingTransaction.class, this);
    }

    @Override
    public void onCreated(final AccountingTransaction transaction) {
        addIncome(transaction);
    }

    @Override
    public void onUpdating(final AccountingTransaction transaction) {
        // Runs before the change and subtracts the current values, while onUpdated adds the
        // changed ones; for example, an edit of sum from 100 to 150 leaves the row 50 higher.
        deleteIncome(transaction);
    }

    @Override
    public void onUpdated(final AccountingTransaction transaction) {
        addIncome(transaction);
    }

    @Override
    public void onDeleted(final AccountingTransaction transaction) {
        deleteIncome(transaction);
    }

    private void addIncome(final AccountingTransaction transaction) {
        // Both addIncome and deleteIncome key rows by this rounded date, and the helpers compare a
        // row's dateFrom against it.
        final Date date = HibernateUtil.roundDateStrict(transaction.getDate());

        if (isStoreIncomeTransaction(transaction)) {
            final StoreProductPair storeProduct = makeStoreProduct(transaction);
            // getByDate can return null or a row starting before date, and only a row dated
            // exactly on date is merged with the transaction.
            final PriceTableAllIncomeItem currentItem = this.priceTableAllIncome.getByDate(storeProduct, date);
            final ProductValue productValue = makeProductValueToAdd(transaction, currentItem, date);
            final PriceTableAllIncomeItem incomeItem = new PriceTableAllIncomeItem(date, storeProduct, productValue);
            // The item carries the full total for the date rather than a delta.
            this.priceTableAllIncome.insertItem(incomeItem, true);
        }

        if (isInvoiceIncomeTransaction(transaction)) {
            final StoreProductPair storeProduct = makeStoreProduct(transaction);
            final PriceTableInvoiceIncomeItem currentItem = this.priceTableInvoiceIncome.getByDate(storeProduct, date);
            final ProductValue productValue = makeProductValueToAdd(transaction, currentItem, date);
            final PriceTableInvoiceIncomeItem incomeItem = new PriceTableInvoiceIncomeItem(date, storeProduct, productValue);
            this.priceTableInvoiceIncome.insertItem(incomeItem, true);
        }
    }

    /**
     * If currentItem starts exactly on date, the result is its values plus the transaction's;
     * otherwise the transaction's values alone start a new row. For example, a row with amount 3
     * and sum 300 plus a transaction with amountTo 2 and sum 250 gives 5 and 550, while an
     * earlier-dated row is ignored.
     */
    private ProductValue makeProductValueToAdd(final AccountingTransaction transaction, @Nullable final AbstractPriceTableItem currentItem, final Date date) {
        final BigDecimal sum = transaction.getSum();
        final BigDecimal amountTo = transaction.getAmountTo();
        final ProductValue productValue;
        if (currentItem != null && DateUtils.areEqual(currentItem.getDateFrom(), date)) {
            final BigDecimal amountLeft = currentItem.getValue().getAmount().add(amountTo);
            final BigDecimal sumLeft = currentItem.getValue().getSum().add(sum);
            productValue = new ProductValue(sumLeft, amountLeft);
        } else {
            productValue = new ProductValue(sum, amountTo);
        }
        return productValue;
    }

    private void deleteIncome(final AccountingTransaction transaction) {
        final Date date = HibernateUtil.roundDateStrict(transaction.getDate());

        // Zero transactions are skipped here, so a zero transaction whose row is missing does not
        // throw; the invoice branch below does the same.
        if (isStoreIncomeTransaction(transaction) && isNotZeroIncome(transaction)) {
            final StoreProductPair storeProduct = makeStoreProduct(transaction);
            final PriceTableAllIncomeItem currentItem = this.priceTableAllIncome.getByDate(storeProduct, date);
            final ProductValue productValue = makeProductValueToDelete(transaction, currentItem, date);
            // currentItem is non-null here, because makeProductValueToDelete throws otherwise. For
            // example, a row with 2 and 200 minus a transaction with 2 and 200 is removed rather
            // than kept at zero.
            if (DecimalUtils.isZero(productValue.getAmount()) && DecimalUtils.isZero(productValue.getSum())) {
                this.priceTableAllIncome.deleteItem(currentItem.getId(), true);
            } else {
                final PriceTableAllIncomeItem incomeItem = new PriceTableAllIncomeItem(date, storeProduct, productValue);
                this.priceTableAllIncome.insertItem(incomeItem, true);
            }
        }

        if (isInvoiceIncomeTransaction(transaction) && isNotZeroIncome(transaction)) {
            final StoreProductPair storeProduct = makeStoreProduct(transaction);
            final PriceTableInvoiceIncomeItem currentItem = this.priceTableInvoiceIncome.getByDate(storeProduct, date);
            final ProductValue productValue = makeProductValueToDelete(transaction, currentItem, date);
            if (DecimalUtils.isZero(productValue.getAmount()) && DecimalUtils.isZero(productValue.getSum())) {
                this.priceTableInvoiceIncome.deleteItem(currentItem.getId(), true);
            } else {
                final PriceTableInvoiceIncomeItem incomeItem = new PriceTableInvoiceIncomeItem(date, storeProduct, productValue);
                this.priceTableInvoiceIncome.insertItem(incomeItem, true);
            }
        }
    }

    /**
     * True when either value is non-zero, so a transaction with sum 0 and amountTo 5 still counts.
     */
    private boolean isNotZeroIncome(final AccountingTransaction transaction) {
        return !DecimalUtils.isZero(transaction.getSum()) || !DecimalUtils.isZero(transaction.getAmountTo());
    }

    /**
     * Requires the row dated exactly on date, the row addIncome merged this transaction into; null
     * or an earlier row throws RestoException. A negative result is only logged and is still
     * returned, so a row with 5 and 500 minus a transaction with 6 and 450 yields amount -1 and
     * sum 50, which deleteIncome stores.
     */
    private ProductValue makeProductValueToDelete(AccountingTransaction transaction, @Nullable final AbstractPriceTableItem currentItem, final Date date) {
        if (currentItem == null || !DateUtils.areEqual(currentItem.getDateFrom(), date)) {
            throw RestoException.format("Wrong item found for transaction %s: %s", transaction, currentItem);
        }
        final BigDecimal amountLeft = currentItem.getValue().getAmount().subtract(transaction.getAmountTo());
        final BigDecimal sumLeft = currentItem.getValue().getSum().subtract(transaction.getSum());
        final ProductValue productValue = new ProductValue(sumLeft, amountLeft);

        if (amountLeft.compareTo(BigDecimal.ZERO) < 0 || sumLeft.compareTo(BigDecimal.ZERO) < 0) {
            LOG.warn.format(
                    "Negative new ProductValue for item after deleting transaction. New value: %s, item: %s, transaction: %s",
                    productValue,
                    currentItem,
                    transaction
            );
        }
        return productValue;
    }

    @NotNull
    private StoreProductPair makeStoreProduct(final AccountingTransaction transaction) {
        return new StoreProductPair((Store) transaction.getAccountTo(), transaction.getProductTo());
    }

    private boolean isStoreIncomeTransaction(final AccountingTransaction transaction) {
        // The store-income test is taken from the part type the transaction type returns for the
        // argument true.
        return transaction.getType().getPartType(true).isStoreIncome();
    }

    private boolean isInvoiceIncomeTransaction(final AccountingTransaction transaction) {
        // Only the INVOICE type qualifies for the invoice table, whatever its part type.
        return transaction.getType() == TransactionType.INVOICE;
    }
}
