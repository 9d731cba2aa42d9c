/*
 * Builds incoming invoices flagged as bought at the front from sale events, with one line per
 * product key, and keeps one payment transaction per invoice in step with those lines. For each
 * sale event, getHeader picks the invoice date, session, supplier and store, and updateItemStub
 * adds the event's amount, dish sum, discount and NDS to a stub. createNewItem turns a stub into a
 * new line and updateItem merges a stub into an existing line. Both recompute prices and NDS and
 * pass the stub sum to makePayment, so the payment moves by the same delta as the lines.
 */
package resto.front.processing;

import com.google.common.collect.Iterables;

import java.math.BigDecimal;
import java.util.Collection;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.joda.time.DateTime;

import resto.RestoException;
import resto.back.accounting.Account;
import resto.back.accounting.AccountingTransaction;
import resto.back.accounting.AccountingTransactionPart;
import resto.back.accounting.TransactionSettings;
import resto.back.accounting.TransactionType;
import resto.back.documents.DocumentType;
import resto.back.sales.ItemSaleEvent;
import resto.back.store.DocumentHelper;
import resto.back.store.IncomingInvoice;
import resto.back.store.IncomingInvoiceItem;
import resto.back.store.ProductKey;
import resto.chain.corporation.DepartmentEntity;
import resto.front.CafeSetup;
import resto.utils.DecimalUtils;

public class BuyAtFrontIncomingInvoiceProcessor extends AbstractDocumentProcessor<IncomingInvoiceHeader, ItemSaleEvent, IncomingInvoiceItem, IncomingInvoice> {

    /**
     * Shared instance; the class has no instance fields, so all calls go through this one object.
     */
    public static final BuyAtFrontIncomingInvoiceProcessor INSTANCE = new BuyAtFrontIncomingInvoiceProcessor();

    @NotNull
    protected IncomingInvoice createNewDocumentSpecific(IncomingInvoiceHeader header) {
        // The invoice takes its date, supplier and store from the header and is flagged as bought
        // at the front before it is returned.
        IncomingInvoice incomingInvoice = new IncomingInvoice(
                header.getDateIncoming().toDate(), header.getSupplier(), "", header.getStore()
        );
        incomingInvoice.setBoughtAtFront(true);
        return incomingInvoice;
    }

    @Override
    public IncomingInvoiceHeader getHeader(ItemSaleEvent itemSaleEvent) {
        // The incoming date is derived from the sale event and this processor's document type; the
        // session, supplier and store come straight from the event.
        DateTime dateIncoming = SessionWriteoffHelper.calculateDateIncoming(itemSaleEvent, getDocumentType());
        return new IncomingInvoiceHeader(dateIncoming, itemSaleEvent.getSessionId(), itemSaleEvent.getIncomeSupplier(), itemSaleEvent.getOrRetrieveStore());
    }

    @Override
    public IncomingInvoiceItem createNewItem(IncomingInvoice document, ItemStub stub) {
        // The line takes the negated stub sum, so an accumulated stub sum of -50 gives a line sum
        // of 50.
        IncomingInvoiceItem invoiceItem = document.addItem(stub.getProduct(), stub.getStore(), stub.getAmount(), stub.getSum().negate());
        // Sum without NDS is the sum after discount minus the negated stub NDS sum: with 50 after
        // discount and a stub NDS sum of -5 it comes to 45.
        invoiceItem.setSumWithoutNds(invoiceItem.getSumAfterDiscount().subtract(stub.getNdsSum().negate()));
        invoiceItem.setNdsPercent(stub.getNdsPercent());
        // Actual amount, sums and the NDS percent are all set before the three recompute calls.
        invoiceItem.setActualAmount(invoiceItem.getAmount());
        invoiceItem.recomputeAndUpdatePriceWithSum();
        invoiceItem.recomputeAndUpdatePriceWithoutNds();
        invoiceItem.recomputeAndUpdateNdsSum();
        // Passes the stub sum, not the line total, so the payment grows only by this stub's share.
        makePayment(invoiceItem, stub.getSum());
        return invoiceItem;
    }

    @Override
    public void updateItem(IncomingInvoiceItem item, ItemStub stub) {
        item.setSum(item.getSum().add(stub.getSum().negate()));         //отменяем изменения в стандартном обработчике
        item.setDiscountSum(item.getDiscountSum().add(stub.getDiscountSum())); //отменяем влияние скидки на сумму
        // Amount grows by the stub's amount, and actual amount is kept equal to it, as in
        // createNewItem.
        item.setAmount(item.getAmount().add(stub.getAmount()));
        item.setActualAmount(item.getAmount());
        assertNdsPercentIsSame(item, stub);
        item.recomputeAndUpdatePriceWithSum();
        item.recomputeAndUpdatePriceWithoutNds();
        item.recomputeAndUpdateNdsSum();

        // Only the stub's own sum is paid here: with a payment of 50 already on the invoice and a
        // stub sum of -20, the payment becomes 70.
        makePayment(item, stub.getSum());
    }

    @Override
    public void updateItemStub(@NotNull ProductKey productKey, @NotNull ItemStub stub, @NotNull ItemSaleEvent itemSaleEvent) {
        // The store and the NDS percent come from the sale event, not from the product key.
        stub.setStore(itemSaleEvent.getOrRetrieveStore());
        stub.setProduct(productKey.getProduct());
        stub.setProductSize(productKey.getProductSize());
        stub.setAmountFactor(productKey.getAmountFactor());
        stub.setNdsPercentIfSupported(itemSaleEvent.getNdsPercent(), this);
        //В эту сумму попадает скидка, отменяем её
        stub.setAmount(stub.getAmount().add(itemSaleEvent.getDishAmount()));
        stub.setSum(stub.getSum().add(itemSaleEvent.getDishSum()));
        // The discount sum accumulates the dish's discount: the dish sum minus its sum after discount.
        // For example, a dish sum of 100 with a discount of 10 adds 10.
        BigDecimal sumMinusDishDiscount = itemSaleEvent.getDishSum().subtract(itemSaleEvent.getDishDiscountSum());
        stub.setDiscountSum(stub.getDiscountSum().add(sumMinusDishDiscount));
        stub.setNdsSum(stub.getNdsSum().add(itemSaleEvent.getNdsSum()));
    }

    @Nullable
    private AccountingTransaction makePayment(IncomingInvoiceItem item, BigDecimal itemSum) {
        IncomingInvoice incomingInvoice = item.getInvoice();
        final Iterable<AccountingTransaction> docPaymentTransactions = DocumentHelper.getAllPaymentTransactions(incomingInvoice);

        // 1. Находим транзакцию документа:
        AccountingTransaction foundTransaction;
        try {
            // getOnlyElement yields null when the invoice has no payment transaction and throws
            // IllegalArgumentException when it has more than one; that exception is rethrown with
            // the invoice, item and transactions in the message.
            foundTransaction = Iterables.getOnlyElement(docPaymentTransactions, null);
        } catch (IllegalArgumentException e) {
            throw RestoException.wrap(e).format(
                "Several payment transactions found for invoice item, whereas only one is expected. " +
                        "Invoice/item: %s %s, transactions: %s",
                incomingInvoice, item, docPaymentTransactions );
        }

        // 2. Сумма транзакции с учётом позиции.
        BigDecimal sumToPay = itemSum.negate();
        // With an existing transaction of 100 and an item sum of -30, sumToPay is 30 and the new
        // total is 130; with no transaction, the total is just 30.
        BigDecimal transactionSum = (foundTransaction == null) ? sumToPay : foundTransaction.getSum().add(sumToPay);

        // 3. Удаляем или обновляем исходную транзакцию, либо создаём новую:
        if (DecimalUtils.isNullOrZero(transactionSum)) {
            if (foundTransaction != null) {
                foundTransaction.delete();
            }
            return null;
        }

        if (DecimalUtils.isNotNullAndNegative(transactionSum)) {
            // A negative total is rejected with the sums and invoice in the message, before the
            // transaction is changed.
            throw RestoException.format(
                    "Payment transaction sum cannot be negative: transactionSum = %s, sumToPay = %s. Invoice/item: %s %s",
                    transactionSum, sumToPay, incomingInvoice, item);
        }

        if (foundTransaction != null) {
            foundTransaction.setSum(transactionSum);
            return foundTransaction;
        } else {
            // A new transaction is dated with the invoice's incoming date and typed as an invoice
            // payment. It links the cafe's cash registers account with the suppliers account for
            // the invoice's supplier.
            Account suppliersAccount = CafeSetup.getCafe().getAccounts().getSuppliersAccount();
            Account cashRegistersAccount = CafeSetup.getCafe().getAccounts().getCashRegistersAccount();
            TransactionSettings settings = new TransactionSettings(incomingInvoice.getDateIncoming(),
                    TransactionType.INVOICE_PAYMENT,
                    new AccountingTransactionPart(cashRegistersAccount),
                    new AccountingTransactionPart(suppliersAccount, incomingInvoice.getSupplier()),
                    transactionSum
            );
            Collection<DepartmentEntity> departments = incomingInvoice.getDepartments();
            // The department is set only when the invoice has exactly one; with none or several,
            // it is left unset.
            if (departments.size() == 1) {
                settings.department(departments.iterator().next());
            }

            AccountingTransaction transaction = new AccountingTransaction(
                    settings,
                    incomingInvoice
            );
            // Only a newly created transaction is saved here; an existing one is updated or
            // deleted in place.
            transaction.save();
            return transaction;
        }
    }

    @Override
    public DocumentType getDocumentType() {
        return DocumentType.INCOMING_INVOICE;
    }

    @Override
    public boolean isNdsSupported() {
        return true;
    }
}
