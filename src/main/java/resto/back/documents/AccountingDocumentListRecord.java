/*
 * Extends the document list record with the fields of an accounting document: a counteragent,
 * source and target stores, payment and due dates, three decimal totals and a list of assigned
 * stores. Two helpers derive values from item lists instead of being set directly. One sorts items
 * by number and joins their distinct product names into the document summary. The other collects
 * the distinct stores of invoice items, drops null, and stores them as the assigned stores.
 */
package resto.back.documents;

import com.google.common.base.Functions;
import com.google.common.base.Joiner;
import com.google.common.collect.Lists;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.back.store.AbstractInvoiceItem;
import resto.back.store.ProductDocumentItem;
import resto.back.store.Store;
import resto.db.DataClass;
import resto.db.DefaultNull;
import resto.db.LocalizableNamePersistedEntity;
import resto.front.User;
import resto.utils.DateUtils;
import resto.utils.DecimalUtils;
import resto.utils.collect.CollectionsUtil;

@DataClass
public class AccountingDocumentListRecord extends AbstractDocumentListRecord {

    private User counteragent;
    @Nullable
    private Store storeFrom;
    @Nullable
    private Store storeTo;

    @DefaultNull
    @Nullable
    private Date paymentDate;
    @DefaultNull
    @Nullable
    private Date dueDate;

    @NotNull
    private BigDecimal amount = BigDecimal.ZERO;
    @NotNull
    private BigDecimal sumWithoutNds = BigDecimal.ZERO;
    @NotNull
    private BigDecimal sum = BigDecimal.ZERO;
    /**
     * Carries both Hibernate's validator NotNull and the JetBrains one, and starts as an empty
     * ArrayList so a new record never returns null here.
     */
    @org.hibernate.validator.NotNull
    @NotNull
    private List<Store> assignedStores = new ArrayList<Store>();

    public User getCounteragent() {
        return counteragent;
    }

    public void setCounteragent(User counteragent) {
        this.counteragent = counteragent;
    }

    @NotNull
    public BigDecimal getSum() {
        return sum;
    }

    public void setSum(@Nullable BigDecimal sum) {
        this.sum = DecimalUtils.guardNulls(sum);
    }

    @NotNull
    public BigDecimal getAmount() {
        return amount;
    }

    public void setAmount(@Nullable BigDecimal amount) {
        this.amount = DecimalUtils.guardNulls(amount);
    }

    @Nullable
    public Store getStoreFrom() {
        return storeFrom;
    }

    public void setStoreFrom(@Nullable Store storeFrom) {
        this.storeFrom = storeFrom;
    }

    @Nullable
    public Store getStoreTo() {
        return storeTo;
    }

    public void setStoreTo(@Nullable Store storeTo) {
        this.storeTo = storeTo;
    }

    /**
     * Replaces any summary set before with one computed from the given items.
     */
    public void setDocumentSummaryFromItems(List<? extends ProductDocumentItem> items) {
        setDocumentSummary(getItemsSummary(items));
    }

    protected static String getItemsSummary(List<? extends ProductDocumentItem> items) {
        // distinct product names, comma-separated, in item number order
        List<ProductDocumentItem> sortedItems = Lists.newArrayList(items);
        // Sorting a fresh copy from Lists.newArrayList leaves the caller's list in its original
        // order.
        Collections.sort(sortedItems, DocumentItem.NUM_COMPARATOR);

        // Lists.transform gives a lazy view mapping each item to its product and then to that
        // product's name; for items numbered 1 Bread, 2 Milk, 3 Bread the result is "Bread, Milk".
        return Joiner.on(", ").join(
                CollectionsUtil.filterDuplicates(
                    Lists.transform(
                        sortedItems, Functions.compose(
                            LocalizableNamePersistedEntity.FUNCTION_NAME,
                            ProductDocumentItem.FUNCTION_PRODUCT))));
    }

    /**
     * Each invoice item is mapped to its store, repeated stores are filtered out, and the
     * remaining list replaces the assigned stores.
     */
    public void setStoreInfoFromItems(List<? extends AbstractInvoiceItem> items) {
        List<Store> stores = CollectionsUtil.filterDuplicates(Lists.transform(items, AbstractInvoiceItem.FUNCTION_STORE));
        // Items without a store map to null, and List.remove(Object) drops the first null entry.
        stores.remove(null);

        setStoreInfo(stores);
    }

    @NotNull
    public BigDecimal getSumWithoutNds() {
        return sumWithoutNds;
    }

    public void setSumWithoutNds(@Nullable BigDecimal sumWithoutNds) {
        this.sumWithoutNds = DecimalUtils.guardNulls(sumWithoutNds);
    }

    @NotNull
    public List<Store> getStoreInfo() {
        return assignedStores;
    }

    /**
     * Keeps the given list itself, not a copy, so later changes by the caller, or through
     * getStoreInfo, show up in this record.
     */
    public void setStoreInfo(@NotNull List<Store> assignedStores) {
        this.assignedStores = assignedStores;
    }

    @Nullable
    public Date getPaymentDate() {
        return paymentDate;
    }

    public void setPaymentDate(@Nullable Date paymentDate) {
        this.paymentDate = DateUtils.copyDate(paymentDate);
    }

    @Nullable
    public Date getDueDate() {
        return dueDate;
    }

    public void setDueDate(@Nullable Date dueDate) {
        this.dueDate = DateUtils.copyDate(dueDate);
    }

}
