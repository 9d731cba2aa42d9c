/*
 * Verifies sliding-average cost accounting for store and product pairs by recomputing expected
 * balances and prices and comparing them with stored totals and the PriceTable. A first pass walks
 * processed incoming invoices grouped by income time and checks amount, total sum and average
 * price just after each group. A second pass walks each pair's transactions in the current period
 * and checks each transaction sum and the running total sum. Findings go to the inherited output
 * through appendError, so an error limit set on the checker stops the check early; pairs with
 * another accounting method are skipped in both passes.
 */
package resto.store;

import com.google.common.collect.Sets;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import resto.back.accounting.AccountingTransaction;
import resto.back.accounting.TransactionType;
import resto.back.accounting.TransactionWrapper;
import resto.back.accounting.dao.TransactionsDao;
import resto.back.documents.DocumentStatus;
import resto.back.documents.DocumentsDao;
import resto.back.reports.StoreProductPair;
import resto.back.store.IncomingInvoice;
import resto.back.store.ProductIncomeTransaction;
import resto.back.store.Store;
import resto.back.store.recompute.AccountingMethod;
import resto.back.store.recompute.PriceTable;
import resto.back.store.recompute.ProductValue;
import resto.core.RestoExecutor;
import resto.core.RestoServiceLocator;
import resto.db.EntityManager;
import resto.index.IntervalCriteria;
import resto.utils.DateUtils;
import resto.utils.DecimalUtils;
import resto.utils.collect.AmountMap;

public class CostChecker extends AbstractChecker {

    /**
     * Pairs to check; when null, performCheck fills it with all PriceTable keys, and the filled
     * set stays for later runs.
     */
    private Set<StoreProductPair> products;

    // Смещение по времени (мс) для получения остатков и цен до и после момента проводки
    private static final int DELTA_MS = 500;

    public CostChecker(Set<StoreProductPair> products) {
        this.products = products;
    }

    protected void performCheck() throws Exception {
        PriceTable priceTable = PriceTable.getInstance();

        if (products == null) {
            products = Sets.newHashSet();
            products.addAll(priceTable.getAllKeys());
        }

        RestoExecutor executor = RestoServiceLocator.get(RestoExecutor.class);
        executor.assertInsideContext();
        final DocumentsDao documentsDao = RestoServiceLocator.get(DocumentsDao.class);

        // Loads incoming invoices over the whole date range, then keeps only PROCESSED ones.
        final Collection<IncomingInvoice> allInvoices = documentsDao.getDocumentsReadOnly(IncomingInvoice.class, IntervalCriteria.betweenInclusive(DateUtils.MIN_DATE, DateUtils.MAX_DATE));
        ArrayList<IncomingInvoice> invoices = new ArrayList<IncomingInvoice>();
        for (IncomingInvoice invoice : allInvoices) {
            if (invoice.getStatus() == DocumentStatus.PROCESSED) {
                invoices.add(invoice);
            }
        }
        output.println("Found " + invoices.size() + " processed invoices");
        output.println("==========================================");
        output.flush();
        List<Set<IncomingInvoice>> groupedInvoices = new ArrayList<Set<IncomingInvoice>>();
        Date prevDateIncoming = null;
        for (IncomingInvoice invoice : invoices) {
            // Only neighbouring invoices in the returned order share a group: income dates A, A,
            // B, A give three groups {A, A}, {B}, {A}.
            if (prevDateIncoming == null || !DateUtils.areEqual(prevDateIncoming, invoice.getDateIncoming())) {
                groupedInvoices.add(new HashSet());
                prevDateIncoming = invoice.getDateIncoming();
            }
            groupedInvoices.get(groupedInvoices.size() - 1).add(invoice);
        }

        TransactionsDao transactionsDao = RestoServiceLocator.get(TransactionsDao.class);
        for (Set<IncomingInvoice> invoiceGroup : groupedInvoices) {
            // Each group has at least one invoice, because a set is created only for the invoice
            // that opens it.
            Date dateIncoming = invoiceGroup.iterator().next().getDateIncoming();

            AmountMap<StoreProductPair, BigDecimal> invoiceAmounts = AmountMap.newInstance();
            AmountMap<StoreProductPair, BigDecimal> invoiceSums = AmountMap.newInstance();
            for (IncomingInvoice invoice : invoiceGroup) {
                Collection<AccountingTransaction> transactions = transactionsDao.getByDocument(invoice);
                for (AccountingTransaction transaction : transactions) {
                    // Only product income transactions with a positive amount count, summed per
                    // store and product into what the group added.
                    if (transaction instanceof ProductIncomeTransaction && transaction.getAmountTo() != null && transaction.getAmountTo().signum() > 0) {
                        StoreProductPair key = new StoreProductPair((Store) transaction.getAccountTo(), transaction.getProductTo());
                        invoiceAmounts.add(key, transaction.getAmountTo());
                        invoiceSums.add(key, transaction.getSum());
                    }
                }
            }

            boolean invoicePrinted = false;
            for (StoreProductPair key : invoiceAmounts.getKeys()) {
                if (products != null && !products.contains(key)) {
                    continue;
                }
                if (key.getStore().getAccountingMethod() != AccountingMethod.SLIDING_AVERAGE) {
                    continue;
                }

                BigDecimal amountAdded = invoiceAmounts.getAmount(key);
                BigDecimal sumAdded = invoiceSums.getAmount(key);

                // The readings taken DELTA_MS after the income time are the stored results the
                // expectations below are compared with.
                BigDecimal amountBefore = transactionsDao.getTotalAmount(dateIncoming, key);
                BigDecimal amountAfter = transactionsDao.getTotalAmount(new Date(dateIncoming.getTime() + DELTA_MS), key);
                BigDecimal sumAfter = transactionsDao.getTotalSum(new Date(dateIncoming.getTime() + DELTA_MS), key);

                // Store-account amounts of non-invoice transactions stamped at the same instant
                // are added to amountBefore.
                Iterator<? extends TransactionWrapper> iterator = transactionsDao.selectRange(IntervalCriteria.point(dateIncoming), key, TransactionsDao.SortOrder.ASCENDING);
                while (iterator.hasNext()) {
                    TransactionWrapper tr = iterator.next();
                    if (tr.getType() != TransactionType.INVOICE) {
                        BigDecimal augment = BigDecimal.ZERO;
                        if (tr.getAccount().isStore()) {
                            augment = augment.add(tr.getAmount());
                        }
                        amountBefore = amountBefore.add(augment);
                    }
                }

                // Prices just before and just after the income moment, offset by DELTA_MS in each
                // direction.
                ProductValue valueBefore = priceTable.getProductValue(key, new Date(dateIncoming.getTime() - DELTA_MS));
                ProductValue valueAfter = priceTable.getProductValue(key, new Date(dateIncoming.getTime() + DELTA_MS));

                // Worked case: if valueBefore gives an average sum of 100 for 10 units, and 5
                // units are added for 60, the expected amount is 15 and the expected sum is 160.
                BigDecimal sumBefore = valueBefore.getAverageProductSum(amountBefore);
                BigDecimal sumAfterExpected = sumBefore.add(sumAdded);
                BigDecimal amountAfterExpected = amountBefore.add(amountAdded);

                // For a non-negative balance before, the required value uses the actual
                // amountAfter with the expected sum, e.g. ProductValue(160, 15). For a negative
                // one, it uses the invoice alone: amountBefore -2 plus 5 units for 60 requires
                // ProductValue(60, 5).
                BigDecimal amountAfterFixed = amountBefore.signum() >= 0 ? amountAfter : amountAdded;
                BigDecimal sumAfterFixed = amountBefore.signum() >= 0 ? sumAfterExpected : sumAdded;

                // A zero or negative resulting amount requires ProductValue.ZERO.
                ProductValue valueAfterRequired = amountAfterFixed.signum() > 0 ? new ProductValue(sumAfterFixed, amountAfterFixed) : ProductValue.ZERO;

                boolean amountError = !DecimalUtils.areEqual(amountAfterExpected, amountAfter);
                // The total sum is checked only when the balance after is not negative; the price
                // check uses ProductValue.equals.
                boolean totalSumError = (amountAfter.signum() >= 0 && !checkSumValid(sumAfter, amountAfter, valueAfter));
                boolean priceError = !valueAfterRequired.equals(valueAfter);

                if (amountError || totalSumError || priceError) {
                    // The group's time and document numbers are printed once, just before its
                    // first reported error.
                    if (!invoicePrinted) {
                        invoicePrinted = true;
                        output.println("    Date: " + DateUtils.TIMESTAMP_FORMAT.format(dateIncoming));
                        output.print("    Number:");
                        for (IncomingInvoice invoice : invoiceGroup) {
                            output.print(" ");
                            output.print(invoice.getDocumentNumber());
                        }
                        output.println();
                    }
                    if (amountError) {
                        appendError("    FAILED, invalid amount: %s, amount before = %s, amount added = %s, amountAfterExpected = %s, amount after = %s",
                                key, amountBefore, amountAdded, amountAfterExpected, amountAfter);
                    }
                    if (totalSumError) {
                        appendError("    FAILED, invalid total sum: %s, amount = %s, price = %s, sum expected = %s, actual sum = %s", key, amountAfter, valueAfter, valueAfter.getAverageProductSum(amountAfter), sumAfter);
                    }
                    if (priceError) {
                        appendError("    FAILED, invalid price: %s, valueBefore = %s, valueAfter = %s, valueAfterRequired = %s, amountBefore = %s, amountAfter = %s, sumBefore = %s, sumAfter = %s",
                                key, valueBefore, valueAfter, valueAfterRequired, amountBefore, amountAfter, sumBefore, sumAfterExpected);
                    }
                }
            }
            if (invoicePrinted) {
                output.println("==========================================");
            }
            output.flush();
        }

        for (StoreProductPair key : products) {
            if (key.getStore().getAccountingMethod() != AccountingMethod.SLIDING_AVERAGE) {
                continue;
            }

            boolean productPrinted = false;
            Date prevDate = DateUtils.MIN_DATE;
            // Walks the pair's transactions of the current period in ascending order.
            Iterator<? extends TransactionWrapper> iterator = transactionsDao.selectRange(
                    RestoServiceLocator.get(EntityManager.class).getCurrentPeriod(true),
                    key,
                    TransactionsDao.SortOrder.ASCENDING);
            while (iterator.hasNext()) {
                TransactionWrapper tr = iterator.next();
                Date date = tr.getDate();
                ProductValue valueTotal = priceTable.getProductValue(key, date);
                boolean totalSumError = false;

                BigDecimal amountTotal = BigDecimal.ZERO;
                BigDecimal sumTotal = BigDecimal.ZERO;
                // Totals are checked only at the first transaction of each timestamp; later ones
                // sharing it leave amountTotal and sumTotal at zero.
                if (date.after(prevDate)) {
                    amountTotal = transactionsDao.getTotalAmount(new Date(date.getTime() + DELTA_MS), key);
                    sumTotal = transactionsDao.getTotalSum(new Date(date.getTime() + DELTA_MS), key);

                    totalSumError = (amountTotal.signum() >= 0 && !checkSumValid(sumTotal, amountTotal, valueTotal));
                }

                BigDecimal amount = tr.getAmount();
                BigDecimal sum = tr.getSum();

                ProductValue valueTransaction = tr.isStoreIncome() ? priceTable.getProductValue(key, date) : priceTable.getPriceBefore(key, date);
                // Only transactions that are not store income get a sum check, against the price
                // before them. One with computed income cost is checked only while amountTotal
                // minus its amount is not negative; at a repeated timestamp, where amountTotal is
                // zero, that holds only for amounts of zero or less.
                boolean sumError = !tr.isStoreIncome() &&
                        (!tr.isIncomeWithComputedCost() || amountTotal.subtract(amount).signum() >= 0) && !checkSumValid(sum, amount, valueTransaction);

                if (sumError || totalSumError) {
                    if (!productPrinted) {
                        productPrinted = true;
                        output.println("    StoreProductPair: " + key);
                    }
                    if (sumError) {
                        appendError("    FAILED, invalid sum for transaction: %s, date = %s, price = %s, amount = %s, sum = %s, sumExpected = %s: %s",
                                key, DateUtils.TIMESTAMP_FORMAT.format(date), valueTransaction, amount, sum, valueTransaction.getAverageProductSum(amount), tr);
                    }
                    if (totalSumError) {
                        appendError("    FAILED, invalid total sum: %s, date = %s, price = %s, amount = %s, sum = %s, sumExpected = %s",
                                key, DateUtils.TIMESTAMP_FORMAT.format(date), valueTotal, amountTotal, sumTotal, valueTotal.getAverageProductSum(amountTotal));
                    }
                }
                // Updated after every transaction, so a run of equal timestamps skips the total
                // check after the first.
                prevDate = date;
            }
            if (productPrinted) {
                output.println("==========================================");
            }
        }
    }

    /**
     * Negative amounts always pass; otherwise the expected sum must be within 0.02 of the stored
     * one: 100.00 expected passes against 100.015, but fails against 99.98, since 0.02 is not
     * below the bound.
     */
    private boolean checkSumValid(BigDecimal sum, BigDecimal amount, ProductValue value) {
        if (amount.signum() < 0) {
            return true;
        }
        BigDecimal sumExpected = value.getAverageProductSum(amount);
        boolean right = sumExpected.subtract(sum).abs().compareTo(new BigDecimal("0.02")) < 0;
        if (!right) {
            // This line goes straight to the output and is not counted; only the caller's
            // appendError raises errorCount.
            output.println("Invalid sum, expected: " + sumExpected + " was: " + sum + " amount: " + amount + " price: " + value);
        }
        return right;
    }

}
