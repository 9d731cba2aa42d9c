/*
 * Describes one store transaction involved in a negative balance: when and where it happened,
 * which product, the document number, the transaction type, the balance before it and its own
 * signed amount. Items are built from a TransactionWrapper or from explicit values, ordered by
 * compareTo, and rendered as localized text by toDisplayableString, which toString also returns.
 * The three static Functions extract a key from an item (store, date, or a store/product pair) for
 * Guava helpers that take a Function.
 */
package resto.back.store;

import com.google.common.base.Function;
import com.google.common.collect.Ordering;

import java.math.BigDecimal;
import java.util.Date;
import java.util.Objects;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.back.accounting.TransactionType;
import resto.back.accounting.TransactionWrapper;
import resto.back.reports.StoreProductPair;
import resto.db.ConstructorWithoutArgs;
import resto.db.DataClass;
import resto.localization.LocalizationUtil;
import resto.localization.generated.RestoServerErrors;
import resto.utils.DateUtils;
import resto.utils.DecimalUtils;
import resto.utils.reflect.ReflectionUtil;

@DataClass
public class NegativeStoreBalanceItem implements Comparable<NegativeStoreBalanceItem> {

    @NotNull
    private final Date date;

    @NotNull
    private final Store store;

    @NotNull
    private final Product product;

    /**
     * Optional second product of the transaction; toDisplayableString shows it only when it
     * differs from product.
     */
    @Nullable
    private final Product secondaryProduct;

    @Nullable
    private final String documentNumber;

    @NotNull
    private final TransactionType transactionType;

    /**
     * Balance of the product in the store before this transaction; amount is signed, and its sign
     * chooses the revenue or expenses label.
     */
    @NotNull
    private final BigDecimal amountBefore;

    @NotNull
    private final BigDecimal amount;

    public static final Function<NegativeStoreBalanceItem, Store> FUNCTION_STORE = new Function<NegativeStoreBalanceItem, Store>() {
        @Override
        public Store apply(NegativeStoreBalanceItem item) {
            return item.getStore();
        }
    };

    public static final Function<NegativeStoreBalanceItem, Date> FUNCTION_DATE = new Function<NegativeStoreBalanceItem, Date>() {
        @Override
        public Date apply(NegativeStoreBalanceItem item) {
            return item.getDate();
        }
    };

    /**
     * Builds a new StoreProductPair from the item's store and product on every call.
     */
    public static final Function<NegativeStoreBalanceItem, StoreProductPair> FUNCTION_STORE_PRODUCT = new Function<NegativeStoreBalanceItem, StoreProductPair>() {
        @Override
        public StoreProductPair apply(NegativeStoreBalanceItem item) {
            return new StoreProductPair(item.getStore(), item.getProduct());
        }
    };

    @ConstructorWithoutArgs
    protected NegativeStoreBalanceItem() {
        date = null;
        store = null;
        product = null;
        secondaryProduct = null;
        documentNumber = null;
        transactionType = null;
        amountBefore = null;
        amount = null;
    }

    public NegativeStoreBalanceItem(@NotNull Date date, @NotNull Store store, @NotNull Product product, @Nullable String documentNumber, @NotNull TransactionType transactionType, @NotNull BigDecimal amountBefore, @NotNull BigDecimal amount, @Nullable Product secondaryProduct) {
        this.date = DateUtils.copyDateNotNull(date);
        this.store = store;
        this.product = product;
        this.secondaryProduct = secondaryProduct;
        this.documentNumber = documentNumber;
        this.transactionType = transactionType;
        this.amountBefore = amountBefore;
        this.amount = amount;
    }

    /**
     * Takes date, type, amount and document number from the wrapper; the account is cast to Store,
     * so a non-store account fails with ClassCastException, and a null product fails at once with
     * a NullPointerException whose message includes the transaction.
     */
    public NegativeStoreBalanceItem(TransactionWrapper trw, BigDecimal amountBefore) {
        this(trw.getDate(), (Store) trw.getAccount(),
                Objects.requireNonNull(trw.getProduct(), String.format("Store transaction has product == null: %s", trw)),
                trw.get().getNum(), trw.getType(),
                amountBefore, trw.getAmount(),
                trw.getSecondaryPart().getProduct());
    }

    @NotNull
    public Date getDate() {
        return date;
    }

    @NotNull
    public Store getStore() {
        return store;
    }

    @NotNull
    public Product getProduct() {
        return product;
    }

    @Nullable
    public String getDocumentNumber() {
        return documentNumber;
    }

    @NotNull
    public TransactionType getTransactionType() {
        return transactionType;
    }

    @NotNull
    public BigDecimal getAmountBefore() {
        return amountBefore;
    }

    @NotNull
    public BigDecimal getAmount() {
        return amount;
    }

    public String toDisplayableString() {
        // A null document number yields an empty string; otherwise a leading space followed by the
        // localized document-number text.
        final String number = documentNumber != null
                ? ' ' + LocalizationUtil.getMessage(RestoServerErrors.NegativeStoreBalanceItem_document_number, documentNumber)
                : "";
        // The secondary product is appended in parentheses only when present and not equal to the
        // main product, e.g. "Flour (Wheat)".
        final String secondaryProductInfo = secondaryProduct != null && !secondaryProduct.equals(product)
                ? " (" + secondaryProduct.getName() + ')'
                : "";
        final String productInfo = LocalizationUtil.getMessage(
                RestoServerErrors.NegativeStoreBalanceItem_product,
                product.getName() + secondaryProductInfo);
        // Zero or positive amounts take the revenue label and negative ones the expenses label;
        // the rounded number is shown without its sign, so -3 appears as the expenses label
        // followed by 3.
        String operationType = amount.signum() >= 0
                ? LocalizationUtil.getMessage(RestoServerErrors.NegativeStoreBalanceItem_revenue)
                : LocalizationUtil.getMessage(RestoServerErrors.NegativeStoreBalanceItem_expenses);
        operationType += ' ' + DecimalUtils.MATH_AMOUNT_STRATEGY.round(amount).abs().toPlainString();

        // amountBefore keeps its sign after rounding, so a balance that was already short shows as
        // a negative number.
        return LocalizationUtil.getMessage(
                RestoServerErrors.NegativeStoreBalanceItem_displayable_string,
                LocalizationUtil.getEnumName(transactionType),
                DateUtils.DATETIME_FORMAT.format(date),
                number,
                store.getName(),
                productInfo,
                DecimalUtils.MATH_AMOUNT_STRATEGY.round(amountBefore).toPlainString(),
                operationType
        );
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof NegativeStoreBalanceItem)) return false;

        NegativeStoreBalanceItem that = (NegativeStoreBalanceItem) o;
        // Date and amounts go through the DateUtils and DecimalUtils helpers instead of plain
        // equals; the other fields use null-tolerant equality.
        return DateUtils.areEqual(date, that.date) &&
                com.google.common.base.Objects.equal(store, that.store) &&
                com.google.common.base.Objects.equal(product, that.product) &&
                com.google.common.base.Objects.equal(secondaryProduct, that.secondaryProduct) &&
                com.google.common.base.Objects.equal(transactionType, that.transactionType) &&
                com.google.common.base.Objects.equal(documentNumber, that.documentNumber) &&
                DecimalUtils.areEqual(amount, that.amount) &&
                DecimalUtils.areEqual(amountBefore, that.amountBefore);
    }

    @Override
    public int hashCode() {
        return ReflectionUtil.byValueHashCode(this);
    }

    @Override
    public String toString() {
        return toDisplayableString();
    }

    @SuppressWarnings("ConstantConditions")
    @Override
    public int compareTo(@NotNull NegativeStoreBalanceItem o) {
        // Orders by date, then document number, then the localized name of the transaction type,
        // then store, product and secondary product; null dates and numbers sort first, and the
        // amounts play no part, so two items differing only in amounts compare as 0.
        int r = Ordering.<Date>natural().nullsFirst().compare(date, o.date);
        if (r != 0) return r;
        r = Ordering.<String>natural().nullsFirst().compare(documentNumber, o.documentNumber);
        if (r != 0) return r;
        r = Ordering.<String>natural().nullsFirst().compare(LocalizationUtil.getEnumName(transactionType), LocalizationUtil.getEnumName(o.transactionType));
        if (r != 0) return r;
        r = Store.COMPARATOR.compare(store, o.store);
        if (r != 0) return r;
        r = Product.COMPARATOR.compare(product, o.product);
        if (r != 0) return r;
        r = Product.COMPARATOR.compare(secondaryProduct, o.secondaryProduct);
        if (r != 0) return r;
        return 0;
    }
}
