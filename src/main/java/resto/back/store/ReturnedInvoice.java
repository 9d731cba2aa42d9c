/*
 * Models a stored return document that sends products back to a supplier and can point, by id, to
 * the incoming invoice it reverses. Items are added through addItem, then posted by the inherited
 * outgoing-document processing, which this class steers: it sets the revenue account, picks the
 * transaction types, and computes each item's revenue and writeoff sums. The storeCostAffected
 * flag switches the writeoff transaction type and makes the writeoff sum come from each item's
 * income price. The nested loader widens the cached document set to returns whose linked incoming
 * invoice falls inside the loaded date interval.
 */
package resto.back.store;

import java.math.BigDecimal;
import java.util.Collection;
import java.util.Date;
import java.util.Map;
import java.util.Objects;

import javax.persistence.Entity;

import org.hibernate.annotations.AccessType;
import org.hibernate.annotations.Type;
import org.hibernate.criterion.Criterion;
import org.hibernate.criterion.DetachedCriteria;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.back.accounting.Account;
import resto.back.accounting.AccountingTransaction;
import resto.back.accounting.AccountingTransactionPart;
import resto.back.accounting.TransactionSettings;
import resto.back.accounting.TransactionType;
import resto.back.documents.DocumentType;
import resto.back.documents.DocumentsDao;
import resto.back.documents.LoadedDocuments;
import resto.back.documents.ReturnedInvoiceListRecord;
import resto.back.store.producer.DocumentProducerHelper;
import resto.back.store.producer.ProducerDocument;
import resto.back.store.producer.WithProducer;
import resto.core.RestoServiceLocator;
import resto.db.ConstructorWithoutArgs;
import resto.db.DefaultBool;
import resto.db.DependsOn;
import resto.db.Guid;
import resto.db.RootCachedEntity;
import resto.db.TableIndex;
import resto.db.TableIndexes;
import resto.db.hibernate.HibernateUtil;
import resto.db.hibernate.Property;
import resto.front.CafeSetup;
import resto.front.User;
import resto.localization.LocalizationUtil;
import resto.localization.generated.RestoServerResources;
import resto.utils.DateInterval;
import resto.utils.DateUtils;

/**
 * Возвратная накладная, опционально ссылающаяся на приходную накладную.
 */
@Entity
@RootCachedEntity(loader = ReturnedInvoice.LinkedReturnedInvoiceLoader.class)
@AccessType("field")
@TableIndexes({@TableIndex(columnNames = "incomingInvoiceId"), @TableIndex(columnNames = "storeCostAffected")})
@DependsOn(IncomingInvoice.class)
public class ReturnedInvoice extends AbstractOutgoingDocument<ReturnedInvoiceItem>
    implements ProducerDocument<ReturnedInvoice, ReturnedInvoiceItem>
{
    // Column property for incomingInvoiceId, used by LinkedReturnedInvoiceLoader to filter returns
    // by a subquery of invoice ids, so its name must match the field.
    public static final Property<Guid> INCOMING_INVOICE_ID = new Property<>("incomingInvoiceId");

    /**
     * Оригинальная приходная накладная. ОПЦИОНАЛЬНО.
     */
    @Type(type = "resto.db.hibernate.type.GuidType")
    private Guid incomingInvoiceId = null;

    /**
     * Влияет ли этот возврат на себестоимость товаров на складе.
     */
    @DefaultBool(false)
    private boolean storeCostAffected;

    // No-argument constructor for the persistence layer; the document starts with no linked
    // invoice and storeCostAffected false.
    @ConstructorWithoutArgs(publicInSharp = true)
    protected ReturnedInvoice() {
    }

    public ReturnedInvoice(
        @NotNull Date dateIncoming,
        User supplier,
        @NotNull String documentNumber,
        Account accountTo,
        Account revenueDebitAccount,
        Guid incomingInvoiceId,
        boolean storeCostAffected
    ) {
        // accountTo fills two of the base account parameters; getRevenueDebitAccount below derives
        // its value from the document type rather than from what is passed here.
        super(dateIncoming, supplier, documentNumber, accountTo, accountTo, revenueDebitAccount);
        this.incomingInvoiceId = incomingInvoiceId;
        this.storeCostAffected = storeCostAffected;
    }

    // Price is derived from amount and sum by calcPrice, and the line number is one past the
    // current item count, so a document with two items gets number 3; both units are the product's
    // main unit and no supplier product is set.
    public ReturnedInvoiceItem addItem(Product product, Store store, BigDecimal amount, BigDecimal sum) {
        BigDecimal price = AbstractInvoiceItem.calcPrice(amount, sum, product, null);
        int num = items.size() + 1;
        ReturnedInvoiceItem item = new ReturnedInvoiceItem(num, product, store, price, amount, sum,
                product.getMainUnit(), product.getMainUnit(), this, null);

        // update the item price without nds
        item.recomputeAndUpdatePriceWithoutNds();
        items.add(item);
        return item;
    }

    @Override
    protected void doProcessPartially(Collection<ReturnedInvoiceItem> itemsToProcess) {
        // Revenue account is overwritten with accountTo before every partial processing, so the
        // inherited posting always uses the supplier account whatever revenueAccount held before.
        revenueAccount = accountTo;
        super.doProcessPartially(itemsToProcess);
    }

    @Override
    public Account getRevenueDebitAccount() {
        // Looked up from the document type on each call, with no second argument, instead of being
        // read from stored state.
        return DocumentHelper.getRevenueDebitAccountFor(getType(), null);
    }

    @Override
    protected TransactionType getRevenueTransactionType() {
        return TransactionType.RETURNED_INVOICE_REVENUE;
    }

    @Override
    public TransactionType getWriteoffTransactionType() {
        // Cost-affecting returns get their own writeoff type so they can be told apart from plain
        // returns in accounting.
        return isStoreCostAffected() ?
            TransactionType.RETURNED_INVOICE_COST_AFFECTED : TransactionType.RETURNED_INVOICE;
    }

    @Override
    public DocumentType getType() {
        return DocumentType.RETURNED_INVOICE;
    }

    public Guid getIncomingInvoiceId() {
        return incomingInvoiceId;
    }

    public void setIncomingInvoiceId(Guid incomingInvoiceId) {
        this.incomingInvoiceId = incomingInvoiceId;
    }

    public boolean isStoreCostAffected() {
        return storeCostAffected;
    }

    @Override
    public ReturnedInvoiceListRecord createRecord() {
        ReturnedInvoiceListRecord record = new ReturnedInvoiceListRecord();
        record.copyFrom(super.createRecord());
        if (incomingInvoiceId != null) {
            DocumentsDao documentsDao = RestoServiceLocator.get(DocumentsDao.class);
            IncomingInvoice incomingInvoice = documentsDao.getDocument(IncomingInvoice.class, incomingInvoiceId);
            if (incomingInvoice != null) {
                String linkCaption =
                    LocalizationUtil.getMessage(
                        RestoServerResources.RETURNEDINVOICE_DATE,
                        incomingInvoice.getDocumentNumber(),
                        DateUtils.DATE_FORMAT.format(incomingInvoice.getDateIncoming())
                    );
                record.setIncomingInvoiceCaption(linkCaption);
            }
        }
        return record;
    }

    @Override
    protected void processItemWriteoff(ReturnedInvoiceItem item) {
        // Moves the item amount out of the item's store into accountTo for the supplier and
        // product, then saves the transaction.
        AccountingTransaction transaction = new AccountingTransaction(
            new TransactionSettings(
                dateIncoming,
                getWriteoffTransactionType(),
                new AccountingTransactionPart(item.getStore(), item.getProduct(), item.getAmount()),
                new AccountingTransactionPart(accountTo, getSupplier(), item.getProduct(), item.getAmount())
            ),
            this,
            item
        );

        // For cost-affecting returns the sum is income price times amount, e.g. 12.50 times 4
        // gives 50.00; a missing income price throws NullPointerException with the message below
        // and nothing is saved.
        if (isStoreCostAffected()) {
            final BigDecimal incomePrice = Objects.requireNonNull(item.getIncomePrice(),
                    String.format("IncomingInvoiceItem %s must be not null for store cost affected invoice %s", item, invoice));
            transaction.setSum(incomePrice.multiply(item.getAmount()));
        }

        // NDS is carried onto the transaction only for stores that keep costs without NDS.
        if (StoreUtil.isUsingCostsWithoutNds(item.getStore())) {
            transaction.setSumNds(item.getSumNds());
        }

        transaction.save();
    }

    @Override
    public Account getOutgoingNdsAccount() {
        // Outgoing NDS is booked to the cafe's suppliers account.
        return CafeSetup.getCafe().getAccounts().getSuppliersAccount();
    }

    @Override
    protected BigDecimal getRevenueSum(ReturnedInvoiceItem item) {
        BigDecimal sumAfterDiscount = item.getSumAfterDiscount();

        BigDecimal sumWithoutNds = item.getSumWithoutNds();
        BigDecimal ndsSum = sumAfterDiscount.subtract(sumWithoutNds);

        if (StoreUtil.isUsingCostsWithoutNds(item.getStore()) && ndsSum.signum() != 0) {
            return sumWithoutNds;
        }

        return sumAfterDiscount;
    }

    // Producer handling is delegated to DocumentProducerHelper, which receives this document and
    // the previous version, possibly null.
    @Override
    public void restoreProducers(@Nullable ReturnedInvoice oldDocument) throws IllegalArgumentException {
        DocumentProducerHelper.restoreProducers(this, oldDocument);
    }

    @NotNull
    @Override
    public Map<Guid, WithProducer> getItemsWithProducer() {
        return DocumentProducerHelper.getItemsWithProducer(this);
    }

    /**
     * Загрузчик, который к числу обычных документов для отображения добавляет
     * также документы возврата, ссылающиеся на видимые приходные накладные.
     */
    public static class LinkedReturnedInvoiceLoader extends LoadedDocuments.Loader {
        /**
         * Subquery selects ids of incoming invoices whose incoming date passes the inherited date
         * criterion; ORed with the base filter, a return dated outside the interval is still
         * loaded when its linked invoice lies inside it.
         */
        @NotNull
        @Override
        protected Criterion createFilterCriterion(@Nullable DateInterval dateInterval) {
            DetachedCriteria invoiceIds = DetachedCriteria.forClass(IncomingInvoice.class)
                .setProjection(IncomingInvoice.ID.value())
                .add(createDateCriterion(dateInterval, IncomingInvoice.DATE_INCOMING, inclusive));
            return HibernateUtil.or(
                super.createFilterCriterion(dateInterval),
                INCOMING_INVOICE_ID.isIn(invoiceIds)
            );
        }
    }
}
