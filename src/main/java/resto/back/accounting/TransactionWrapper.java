/*
 * Defines a view of one side of an accounting transaction, plus shared helpers for sorting and
 * grouping such views. A wrapper exposes the whole transaction through get() and one of its two
 * parts through getTransactionPart(). getSecondaryPart() gives the other part, and isToFlag()
 * tells which side is viewed. COMPARATOR orders wrappers by date and then defers to
 * SAME_DATE_TRANSACTION_WRAPPER_COMPARATOR, whose chain of tie-breakers fixes the order within one
 * date. The static Function and Predicate constants pull out accounts, counteragents, products,
 * amounts and composite keys, so callers can index, group or filter wrappers with Guava collection
 * utilities.
 */
package resto.back.accounting;

import com.google.common.base.Function;
import com.google.common.base.Predicate;
import com.google.common.collect.Ordering;

import java.math.BigDecimal;
import java.util.Collection;
import java.util.Comparator;
import java.util.Date;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.back.accounting.aggregation.GroupKey;
import resto.back.accounting.dao.AccountDepartmentCounteragentKey;
import resto.back.store.Product;
import resto.back.store.recompute.ProductValue;
import resto.chain.corporation.DepartmentEntity;
import resto.chain.corporation.Departmentable;
import resto.config.Conception;
import resto.db.Guid;
import resto.front.User;
import resto.utils.Pair;

public interface TransactionWrapper extends Departmentable {

    /**
     * Puts null before any non-null value and compares the rest naturally. The comparator below
     * also uses it on Boolean values, where natural order ranks false before true.
     */
    public static final Ordering<Comparable<?>> NULL_FIRST_NATURAL_ORDERING = Ordering.natural().nullsFirst();

    /**
     * Orders wrappers that share a date. The tie-breakers are applied in turn: type weight,
     * document id, document item id, whether the secondary part has a product, wrapper id, and
     * finally the flag. A later key is consulted only when every earlier one compares equal.
     */
    public static final Comparator<TransactionWrapper> SAME_DATE_TRANSACTION_WRAPPER_COMPARATOR = new Comparator<TransactionWrapper>() {

        // Gives inventory corrections 0, ordinary non-income transactions 1, store cost
        // corrections 2 and other store incomes 3. isStoreIncome() is consulted only in the
        // default branch. So a store cost correction gets 2 even when it is also a store income.
        private int getTransactionTypeSortWeight(TransactionWrapper tw) {
            switch (tw.getType()) {
                case INVENTORY_CORRECTION:
                    return 0; // inventory correction transactions go first
                case STORE_COST_CORRECTION:
                    return 2; // store cost correction transactions go between non-income transactions and store incomes
                default:
                    return (tw.isStoreIncome() ? 3 : 1);  // store incomes go after the other transactions
            }
        }

        @Override
        public int compare(TransactionWrapper tw1, TransactionWrapper tw2) {

            // Example: an inventory correction (0) against a store income (3) yields a negative
            // result, so the correction sorts first regardless of the later keys.
            int r = Integer.valueOf(getTransactionTypeSortWeight(tw1)).compareTo(getTransactionTypeSortWeight(tw2));
            if (r != 0) return r;

            // sort by DocumentId

            r = NULL_FIRST_NATURAL_ORDERING.compare(tw1.get().getDocumentId(), tw2.get().getDocumentId());
            if (r != 0) return r;

            // sort by DocumentItemId

            r = NULL_FIRST_NATURAL_ORDERING.compare(tw1.get().getDocumentItemId(), tw2.get().getDocumentItemId());
            if (r != 0) return r;

            // sort by presence of a product in the secondary part

            r = NULL_FIRST_NATURAL_ORDERING.compare(
                    tw1.getSecondaryPart().getProduct() != null, tw2.getSecondaryPart().getProduct() != null);

            // Boolean natural order puts false first. So a wrapper whose secondary part has no
            // product precedes one whose secondary part has a product.
            if (r != 0) return r;

            // sort by Id field

            r = tw1.getId().compareTo(tw2.getId());
            // With equal ids, the last step sorts the toFlag=true wrapper ahead of the false one.
            // Both sides of a single transaction then still get a fixed order, and the comparator
            // returns 0 only when the flags also match.
            if (r != 0) return r;

            // sort by Flag field

            return tw1.isToFlag() ? (tw2.isToFlag() ? 0 : -1) : (tw2.isToFlag() ? 1 : 0);
        }
    };

    /**
     * Full ordering: the earlier date wins. Only wrappers with equal dates reach the same-date
     * tie-breakers.
     */
    public static final Comparator<TransactionWrapper> COMPARATOR = new Comparator<TransactionWrapper>() {

        @Override
        public int compare(TransactionWrapper tw1, TransactionWrapper tw2) {

            // sort by date

            int r = tw1.getDate().compareTo(tw2.getDate());
            if (r != 0) return r;

            // sort by internal fields

            return SAME_DATE_TRANSACTION_WRAPPER_COMPARATOR.compare(tw1, tw2);
        }
    };


    /**
     * Built from the same-date comparator alone, so it ignores dates. It gives a meaningful order
     * only among wrappers already known to share a date.
     */
    public static final Ordering<TransactionWrapper> TRANSACTION_WRAPPER_ORDERING = Ordering.from(SAME_DATE_TRANSACTION_WRAPPER_COMPARATOR);
    /**
     * The same-date order reversed, including the type weights and the flag order.
     */
    public static final Ordering<TransactionWrapper> TRANSACTION_WRAPPER_REVERSE_ORDERING = TRANSACTION_WRAPPER_ORDERING.reverse();

    /**
     * Key extractors for Guava grouping. They read only the wrapper's own part, except
     * FUNCTION_SECONDARY_USER, which reads the other part.
     */
    public static final Function<TransactionWrapper, Account> FUNCTION_ACCOUNT = new Function<TransactionWrapper, Account>() {

        public Account apply(TransactionWrapper wrapper) {
            return wrapper.getAccount();
        }
    };

    public static final Function<TransactionWrapper, User> FUNCTION_USER = new Function<TransactionWrapper, User>() {

        public User apply(TransactionWrapper wrapper) {
            return wrapper.getCounteragent();
        }
    };

    public static final Function<TransactionWrapper, User> FUNCTION_SECONDARY_USER = new Function<TransactionWrapper, User>() {

        public User apply(TransactionWrapper wrapper) {
            return wrapper.getSecondaryPart().getCounteragent();
        }
    };

    public static final Function<TransactionWrapper, Product> FUNCTION_PRODUCT = new Function<TransactionWrapper, Product>() {

        public Product apply(TransactionWrapper wrapper) {
            return wrapper.getProduct();
        }
    };

    /**
     * Builds a fresh Pair on each call. Grouping by it relies on Pair comparing by its two
     * components rather than by identity.
     */
    public static final Function<TransactionWrapper, Pair<Account, Product>> FUNCTION_ACCOUNT_PRODUCT = new Function<TransactionWrapper, Pair<Account, Product>>() {

        public Pair<Account, Product> apply(TransactionWrapper wrapper) {
            return new Pair<Account, Product>(wrapper.getAccount(), wrapper.getProduct());
        }
    };

    public static final Function<TransactionWrapper, Pair<Account, User>> FUNCTION_ACCOUNT_USER = new Function<TransactionWrapper, Pair<Account, User>>() {

        public Pair<Account, User> apply(TransactionWrapper wrapper) {
            return new Pair<Account, User>(wrapper.getAccount(), wrapper.getCounteragent());
        }
    };

    public static final Predicate<TransactionWrapper> ACCOUNT_IS_STORE_PREDICATE = new Predicate<TransactionWrapper>() {

        public boolean apply(TransactionWrapper wrapper) {
            return wrapper.getAccount().isStore();
        }
    };

    /**
     * Fills every GroupKey argument from the wrapper except the fourth, which is passed as null.
     */
    public static final Function<TransactionWrapper, GroupKey> FUNCTION_PARTIAL_GROUP_KEY = new Function<TransactionWrapper, GroupKey>() {

        public GroupKey apply(TransactionWrapper wrapper) {
            return new GroupKey(
                    wrapper.getAccount(),
                    wrapper.getCounteragent(),
                    wrapper.getProduct(),
                    null,
                    wrapper.getDepartment(),
                    wrapper.getCashFlowCategory(),
                    wrapper.getConception()
            );
        }
    };

    public static final Function<TransactionWrapper, AccountDepartmentCounteragentKey> FUNCTION_ACCOUNT_DEPARTMENT_COUNTERAGENT = new Function<TransactionWrapper, AccountDepartmentCounteragentKey>() {

        @Override
        public AccountDepartmentCounteragentKey apply(TransactionWrapper input) {
            return new AccountDepartmentCounteragentKey(
                    input.getAccount(),
                    input.getDepartment(),
                    input.getCounteragent()
            );
        }
    };

    public static final Function<TransactionWrapper, Guid> FUNCTION_ID = new Function<TransactionWrapper, Guid>() {

        public Guid apply(TransactionWrapper wrapper) {
            return wrapper.getId();
        }
    };

    public static final Function<TransactionWrapper, Date> FUNCTION_DATE = new Function<TransactionWrapper, Date>() {

        public Date apply(TransactionWrapper wrapper) {
            return wrapper.getDate();
        }
    };

    public static final Function<TransactionWrapper, BigDecimal> FUNCTION_SUM = new Function<TransactionWrapper, BigDecimal>() {

        public BigDecimal apply(TransactionWrapper wrapper) {
            return wrapper.getSum();
        }
    };

    public static final Function<TransactionWrapper, BigDecimal> FUNCTION_SUM_NDS = new Function<TransactionWrapper, BigDecimal>() {

        public BigDecimal apply(TransactionWrapper wrapper) {
            return wrapper.getSumNds();
        }
    };

    public static final Function<TransactionWrapper, BigDecimal> FUNCTION_AMOUNT = new Function<TransactionWrapper, BigDecimal>() {

        public BigDecimal apply(TransactionWrapper wrapper) {
            return wrapper.getAmount();
        }
    };

    /**
     * Selects which part of the transaction this wrapper views. TransactionWrapperImpl passes it
     * to getPart for the main part and its negation for the secondary part.
     */
    boolean isToFlag();

    /**
     * Wrappers for the opposite side of the same transaction. TransactionWrapperImpl returns
     * exactly one.
     */
    @NotNull
    Collection<TransactionWrapper> getCounterParts();

    @NotNull
    AccountingTransaction get();

    @NotNull
    Date getDate();

    @NotNull
    Account getAccount();

    @Nullable
    User getCounteragent();

    /**
     * Signed for this side. TransactionWrapperImpl negates the transaction's sum when toFlag is
     * false.
     */
    @NotNull
    BigDecimal getSum();

    /**
     * Takes a value signed for this side. The implementation converts it back before storing it on
     * the transaction.
     */
    void setSum(@NotNull BigDecimal newSum);

    @NotNull
    BigDecimal getSumNds();

    void setSumNds(@NotNull BigDecimal newSumNds);

    @Nullable
    Product getProduct();

    @NotNull
    BigDecimal getAmount();

    @NotNull
    ProductValue getProductValue();

    @NotNull
    TransactionType getType();

    @Override
    @Nullable
    DepartmentEntity getDepartment();

    @Nullable
    CashFlowCategory getCashFlowCategory();

    @Nullable
    Conception getConception();

    /**
     * Feeds the same-date sort weight, where store incomes are placed last.
     */
    boolean isStoreIncome();

    boolean isStoreWriteoff();

    @NotNull
    AccountingTransactionPart getTransactionPart();

    /**
     * The part not viewed by this wrapper. The same-date comparator and FUNCTION_SECONDARY_USER
     * read it.
     */
    @NotNull
    AccountingTransactionPart getSecondaryPart();

    @NotNull
    AccountingTransactionPartType getPartType();

    @NotNull
    AccountingTransactionPartType getSecondaryPartType();

    @NotNull
    Guid getId();

    boolean isGeneralIncome();

    boolean isIncomeWithComputedCost();
}
