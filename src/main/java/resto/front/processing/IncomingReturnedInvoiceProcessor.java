/*
 * Turns item sale events into incoming returned invoice documents. updateItemStub adds each
 * event's amount, sum, discount and NDS into an ItemStub, and createNewItem or updateItem turn
 * that stub into an invoice line with those values negated. getHeader and
 * createNewDocumentSpecific build the invoice from the event's store, date, conception, session
 * and processing mode plus the three accounts the processor holds. The cost of each line comes
 * from the store's balance of the product at the invoice date, or else from the last store
 * write-off on or before that date.
 */
package resto.front.processing;

import com.google.common.collect.Lists;

import java.math.BigDecimal;
import java.util.Date;
import java.util.Iterator;
import java.util.Objects;

import org.jetbrains.annotations.NotNull;

import resto.back.accounting.Account;
import resto.back.accounting.TransactionWrapper;
import resto.back.accounting.dao.TransactionsDao;
import resto.back.documents.DocumentType;
import resto.back.reports.StoreProductPair;
import resto.back.sales.ItemSaleEvent;
import resto.back.store.IncomingReturnedInvoice;
import resto.back.store.IncomingReturnedInvoiceItem;
import resto.back.store.Product;
import resto.back.store.ProductKey;
import resto.back.store.ProductType;
import resto.back.store.Store;
import resto.back.store.StoreBalance;
import resto.back.store.balance.StoresProductsBalance;
import resto.back.store.recompute.ProductValue;
import resto.core.RestoServiceLocator;
import resto.db.DataClass;
import resto.front.CafeSetup;
import resto.index.IntervalCriteria;
import resto.utils.DecimalUtils;
import resto.utils.collect.AmountMap;

@DataClass
public class IncomingReturnedInvoiceProcessor extends AbstractDocumentProcessor<IncomingReturnInvoiceHeader, ItemSaleEvent, IncomingReturnedInvoiceItem, IncomingReturnedInvoice> {

    /**
     * Passed to every invoice this processor creates and placed in the header by getHeader; it
     * takes part in equals and hashCode.
     */
    @NotNull
    private Account revenueAccount;
    /**
     * Not supplied by the caller: the public constructor reads it from the cafe's chart of
     * accounts, so processors built under different cafe setups compare unequal.
     */
    @NotNull
    private Account revenueDebitAccount;
    /**
     * Target account written into both the header and the invoice.
     */
    @NotNull
    private Account accountTo;

    protected IncomingReturnedInvoiceProcessor() {
        revenueAccount = null;
        accountTo = null;
        revenueDebitAccount = null;
    }

    public IncomingReturnedInvoiceProcessor(@NotNull Account revenueAccount, @NotNull Account accountTo) {
        super();
        this.revenueAccount = revenueAccount;
        this.accountTo = accountTo;
        revenueDebitAccount = CafeSetup.getCafe().getChartOfAccounts().getRevenueIncoming();
    }

    public IncomingReturnInvoiceHeader getHeader(ItemSaleEvent itemSaleEvent) {
        return new IncomingReturnInvoiceHeader(
                SessionWriteoffHelper.calculateDateIncoming(itemSaleEvent, getDocumentType()),
                itemSaleEvent.getOrRetrieveStore(),
                revenueAccount,
                accountTo,
                itemSaleEvent.getConception(),
                itemSaleEvent.getSession().getId(),
                itemSaleEvent.calculateIncomingReturnedInvoiceProcessingModeOrDefault());
    }

    @Override
    public DocumentType getDocumentType() {
        return DocumentType.INCOMING_RETURNED_INVOICE;
    }

    @Override
    public boolean isNdsSupported() {
        return true;
    }

    @Override
    public IncomingReturnedInvoiceItem createNewItem(IncomingReturnedInvoice document, ItemStub stub) {
        // Cost is looked up as of the invoice's own incoming date, so lines on invoices with
        // different dates can get different costs for the same product.
        ProductValue costForStoreProduct = getCostForStoreProduct(document.getDateIncoming(), stub.getStore(), stub.getProduct());

        BigDecimal incomePrice = DecimalUtils.guardNulls(costForStoreProduct.getCost());
        // The income sum is asked of the looked-up value for the negated stub amount, so it
        // carries the same sign as the line's amount.
        BigDecimal incomeSum = DecimalUtils.guardNulls(costForStoreProduct.getAverageProductSum(stub.getAmount().negate()));
        IncomingReturnedInvoiceItem item = document.addItem(stub.getProduct(), stub.getStore(),
                BigDecimal.ONE,
                stub.getAmount().negate(),
                stub.getSum().negate(),
                stub.getDiscountSum().negate(),
                null,
                incomePrice,
                incomeSum,
                stub.getNdsSum().negate(),
                stub.getNdsPercent(),
                stub.getProductSize(),
                stub.getAmountFactor());
        item.setSplitVat(stub.isSplitVat());
        // Uses the stub NDS sum negated, matching the negation applied on the item.
        item.setSumWithoutNds(item.getSumAfterDiscount().subtract(stub.getNdsSum().negate()));
        // The three recomputes run after the sums are set because they derive prices and NDS from
        // them.
        item.recomputeAndUpdatePriceWithSum();
        item.recomputeAndUpdateNdsSum();
        item.recomputeAndUpdatePriceWithoutNds();

        return item;
    }

    @Override
    public void updateItem(IncomingReturnedInvoiceItem item, ItemStub stub) {
        // The value is built from the item's current income sum and amount, and the new income sum
        // is computed before the amount changes, so this line must stay before the setAmount.
        ProductValue value = new ProductValue(item.getIncomeSum(), item.getAmount());
        item.setIncomeSum(value.getAverageProductSum(item.getAmount().add(stub.getAmount().negate())));
        item.setSum(item.getSum().add(stub.getSum().negate()));
        item.setDiscountSum(item.getDiscountSum().add(stub.getDiscountSum().negate()));
        item.setAmount(item.getAmount().add(stub.getAmount().negate()));
        item.setNdsPercent(stub.getNdsPercent());
        item.setSplitVat(stub.isSplitVat());
        item.setProductSize(stub.getProductSize());
        item.setAmountFactor(stub.getAmountFactor());
        item.recomputeAndUpdatePriceWithSum();
        item.recomputeAndUpdatePriceWithoutNds();
        item.recomputeAndUpdateNdsSum();
    }

    /**
     * Returns the value of {@code product} on {@code store} as of {@code date}.
     * @param date date of transaction
     * @param store target store
     * @param product product to get value
     * @return money value in ProductValue for the given {@code product}
     */
    @NotNull
    private static ProductValue getCostForStoreProduct(@NotNull Date date, @NotNull Store store,
                                                       @NotNull Product product) {

        TransactionsDao transactionsDao = RestoServiceLocator.get(TransactionsDao.class);

        AmountMap<StoreProductPair, BigDecimal> productsAmounts =
                transactionsDao.getTotalDetailedAmountByStoresProducts(
                        date,
                        Lists.newArrayList(store),
                        Lists.newArrayList(product));
        AmountMap<StoreProductPair, BigDecimal> productSums =
                transactionsDao.getTotalDetailedSumByStoresProducts(
                        date,
                        Lists.newArrayList(store),
                        Lists.newArrayList(product));

        StoreBalance balance =
                new StoresProductsBalance(date, productsAmounts, productSums)
                        .getBalance(store);

        // The balance is used only when it exists and both its amount and sum are non-zero: amount
        // 5 and sum 50 give ProductValue(50, 5). Otherwise dishes get a zero value and all other
        // products fall through to the write-off search.
        if (balance == null || DecimalUtils.isZero(balance.getAmount(product)) || DecimalUtils.isZero(balance.getSum(product))) {
            if (product.getType() == ProductType.DISH)
                return new ProductValue(BigDecimal.ZERO, BigDecimal.ZERO);
        } else {
            return new ProductValue(balance.getSum(product), balance.getAmount(product));
        }
        // find last written off cost
        TransactionWrapper lastWriteoffTrn = null;
        // Transactions for this store and product up to the date are walked newest first, so the
        // first write-off found is the most recent one.
        Iterator<? extends TransactionWrapper> iterator =
                transactionsDao.selectRange(
                        IntervalCriteria.lessOrEqualsThan(date),
                        store,
                        product,
                        TransactionsDao.SortOrder.DESCENDING);
        while (iterator.hasNext()) {
            TransactionWrapper trn = iterator.next();
            if (trn.isStoreWriteoff()) {
                lastWriteoffTrn = trn;
                break;
            }
        }
        // With no write-off in range the cost is zero, the same as for a dish without balance.
        return lastWriteoffTrn == null
                ? new ProductValue(BigDecimal.ZERO, BigDecimal.ZERO)
                : lastWriteoffTrn.getProductValue();
    }

    @NotNull
    @Override
    protected IncomingReturnedInvoice createNewDocumentSpecific(IncomingReturnInvoiceHeader header) {
        IncomingReturnedInvoice invoice = new IncomingReturnedInvoice(
                header.getDateIncoming().toDate(),
                null,
                "",
                revenueAccount,
                accountTo,
                revenueDebitAccount,
                null,
                header.getProcessingMode(),
                true,
                false);
        invoice.setDefaultStore(header.getStore());
        invoice.setSessionId(header.getSessionId());
        return invoice;
    }

    @Override
    public boolean equals(Object obj) {
        // Compares the three accounts besides the base class state; hashCode uses the same fields,
        // so equal processors hash alike.
        return super.equals(obj) && obj instanceof IncomingReturnedInvoiceProcessor &&
                Objects.equals(getRevenueAccount(), ((IncomingReturnedInvoiceProcessor) obj).getRevenueAccount()) &&
                Objects.equals(getRevenueDebitAccount(), ((IncomingReturnedInvoiceProcessor) obj).getRevenueDebitAccount()) &&
                Objects.equals(getAccountTo(), ((IncomingReturnedInvoiceProcessor) obj).getAccountTo());
    }

    @Override
    public int hashCode() {
        return Objects.hash(super.hashCode(), getRevenueAccount(), getRevenueDebitAccount(), getAccountTo());
    }

    @NotNull
    public Account getRevenueAccount() {
        return revenueAccount;
    }

    @NotNull
    public Account getRevenueDebitAccount() {
        return revenueDebitAccount;
    }

    @NotNull
    public Account getAccountTo() {
        return accountTo;
    }

    /**
     * Accumulates {@code event} into {@code stub} for the given {@code productKey}
     *
     * @param productKey product key
     * @param stub stub
     * @param event event
     */
    public void updateItemStub(@NotNull ProductKey productKey, @NotNull ItemStub stub,
                               @NotNull ItemSaleEvent event) {
        // Store, product, size, factor, NDS percent and split-VAT flag are overwritten by each
        // event, while amount, sum, discount and NDS sum are added to what the stub already holds.
        stub.setStore(event.getOrRetrieveStore());
        stub.setProduct(productKey.getProduct());
        stub.setProductSize(productKey.getProductSize());
        stub.setAmountFactor(productKey.getAmountFactor());
        // The processor is passed in so the stub can check isNdsSupported, which is always true
        // here.
        stub.setNdsPercentIfSupported(event.getNdsPercent(), this);
        stub.setSplitVat(event.isSplitVat());
        stub.setAmount(stub.getAmount().add(event.getDishAmount()));
        stub.setSum(stub.getSum().add(event.getDishSum()));
        BigDecimal sumMinusDishDiscount = event.getDishSum().subtract(event.getDishDiscountSum());
        stub.setDiscountSum(stub.getDiscountSum().add(sumMinusDishDiscount));
        stub.setNdsSum(stub.getNdsSum().add(event.getNdsSum()));
    }
}
