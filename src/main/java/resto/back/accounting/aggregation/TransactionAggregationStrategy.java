/*
 * Declares the contract for aggregating accounting transactions, namely a query projection that
 * maps rows to a result, the vector space used to add results, and a counterpart-grouping flag,
 * and provides ready-made strategies. Each constant pairs a value field with the group fields
 * whose columns the query must fetch, and its getKey picks the map key from those columns. Total
 * strategies return a single BigDecimal. Grouped strategies return amount maps, where a null key
 * drops the row.
 */
package resto.back.accounting.aggregation;

import java.math.BigDecimal;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.back.accounting.Account;
import resto.back.accounting.dao.AccountDepartmentCounteragentKey;
import resto.back.accounting.dao.AccountingTransactionQueryType;
import resto.back.reports.AccountCounteragentPair;
import resto.back.reports.StoreProductPair;
import resto.back.store.Product;
import resto.back.store.Store;
import resto.back.store.recompute.ProductValue;
import resto.chain.corporation.DepartmentEntity;
import resto.db.hibernate.TypedProjection;
import resto.front.User;
import resto.utils.DecimalVectorSpace;
import resto.utils.collect.AmountMap;

/**
 * <p><b>Описание: </b>
 * Стратегия агрегации транзакций.
 * Создает вспомогательный объект запроса Criteria, а также позволяет сконструировать из него результат
 * </p>
 */
public interface TransactionAggregationStrategy<TResult> {

    /**
     * Total of the SUM field over all matched rows, with no grouping columns.
     */
    TransactionAggregationStrategy<BigDecimal> SUM_TOTAL =
            new TotalTransactionAggregationStrategy(ValueField.SUM);

    /**
     * Rows without an account produce a null key and therefore add nothing to the map.
     */
    TransactionAggregationStrategy<AmountMap<Account, BigDecimal>> SUM_BY_ACCOUNT =
            new GroupedTransactionAggregationStrategy<Account>(ValueField.SUM, GroupField.ACCOUNT) {
                @Override
                public Account getKey(Account account, User counteragent, Product product, DepartmentEntity department) {
                    return account;
                }
            };

    /**
     * Groups by account but keeps only store accounts; for example, a row on a non-store account
     * gets a null key and contributes nothing.
     */
    TransactionAggregationStrategy<AmountMap<Store, BigDecimal>> SUM_BY_STORE =
            new GroupedTransactionAggregationStrategy<Store>(ValueField.SUM, GroupField.ACCOUNT) {
                @Override
                @Nullable
                public Store getKey(Account account, User counteragent, Product product, DepartmentEntity department) {
                    return account != null && account.isStore() ? (Store) account : null;
                }
            };

    /**
     * A pair key is built for every row, so rows with a null account or counteragent are not
     * dropped but grouped under a pair holding that null.
     */
    TransactionAggregationStrategy<AmountMap<AccountCounteragentPair, BigDecimal>> SUM_BY_ACCOUNT_USER =
            new GroupedTransactionAggregationStrategy<AccountCounteragentPair>(ValueField.SUM, GroupField.ACCOUNT, GroupField.COUNTERAGENT) {
                @Override
                public AccountCounteragentPair getKey(Account account, User counteragent, Product product, DepartmentEntity department) {
                    return new AccountCounteragentPair(account, counteragent);
                }
            };

    /**
     * The key's constructor takes account, department, counteragent, while the group fields list
     * account, counteragent, department; getKey receives the columns by parameter, so the group
     * field order only affects column order in the projection.
     */
    TransactionAggregationStrategy<AmountMap<AccountDepartmentCounteragentKey, BigDecimal>> SUM_BY_DEPARTMENT_ACCOUNT_USER =
            new GroupedTransactionAggregationStrategy<AccountDepartmentCounteragentKey>(ValueField.SUM, GroupField.ACCOUNT, GroupField.COUNTERAGENT, GroupField.DEPARTMENT) {
                @Override
                public AccountDepartmentCounteragentKey getKey(Account account, User counteragent, Product product, DepartmentEntity department) {
                    return new AccountDepartmentCounteragentKey(account, department, counteragent);
                }
            };

    /**
     * Rows without a counteragent get a null key and drop out of the result.
     */
    TransactionAggregationStrategy<AmountMap<User, BigDecimal>> SUM_BY_USER =
            new GroupedTransactionAggregationStrategy<User>(ValueField.SUM, GroupField.COUNTERAGENT) {
                @Override
                public User getKey(Account account, User counteragent, Product product, DepartmentEntity department) {
                    return counteragent;
                }
            };

    /**
     * A row is kept only when it has a product and its account is a store; the account is then
     * cast to Store to form the pair.
     */
    TransactionAggregationStrategy<AmountMap<StoreProductPair, BigDecimal>> AMOUNT_BY_STORE_PRODUCT =
            new GroupedTransactionAggregationStrategy<StoreProductPair>(ValueField.AMOUNT, GroupField.ACCOUNT, GroupField.PRODUCT) {
                @Override
                @Nullable
                public StoreProductPair getKey(Account account, User counteragent, Product product, DepartmentEntity department) {
                    return product != null && account.isStore() ? new StoreProductPair((Store) account, product) : null;
                }
            };

    /**
     * Same keying as AMOUNT_BY_STORE_PRODUCT, but adds the SUM field instead of AMOUNT.
     */
    TransactionAggregationStrategy<AmountMap<StoreProductPair, BigDecimal>> SUM_BY_STORE_PRODUCT =
            new GroupedTransactionAggregationStrategy<StoreProductPair>(ValueField.SUM, GroupField.ACCOUNT, GroupField.PRODUCT) {
                @Override
                @Nullable
                public StoreProductPair getKey(Account account, User counteragent, Product product, DepartmentEntity department) {
                    return product != null && account.isStore() ? new StoreProductPair((Store) account, product) : null;
                }
            };

    /**
     * Same store-product keying, but values stay full ProductValue entries added in ProductValue's
     * vector space.
     */
    TransactionAggregationStrategy<AmountMap<StoreProductPair, ProductValue>> PRODUCT_VALUE_BY_STORE_PRODUCT =
            new ProductValueAggregationStrategy<StoreProductPair>(GroupField.ACCOUNT, GroupField.PRODUCT) {
                @Override
                @Nullable
                public StoreProductPair getKey(Account account, User counteragent, Product product, DepartmentEntity department) {
                    return product != null && account.isStore() ? new StoreProductPair((Store) account, product) : null;
                }
            };

    /**
     * Rows without a product get a null key and drop out.
     */
    TransactionAggregationStrategy<AmountMap<Product, BigDecimal>> SUM_BY_PRODUCT =
            new GroupedTransactionAggregationStrategy<Product>(ValueField.SUM, GroupField.PRODUCT) {
                @Override
                public Product getKey(Account account, User counteragent, Product product, DepartmentEntity department) {
                    return product;
                }
            };

    /**
     * Same product keying as SUM_BY_PRODUCT, applied to the AMOUNT field.
     */
    TransactionAggregationStrategy<AmountMap<Product, BigDecimal>> AMOUNT_BY_PRODUCT =
            new GroupedTransactionAggregationStrategy<Product>(ValueField.AMOUNT, GroupField.PRODUCT) {
                @Override
                public Product getKey(Account account, User counteragent, Product product, DepartmentEntity department) {
                    return product;
                }
            };

    /**
     * Keeps only store accounts, as SUM_BY_STORE does, but adds AMOUNT instead of SUM.
     */
    TransactionAggregationStrategy<AmountMap<Store, BigDecimal>> AMOUNT_BY_STORE =
            new GroupedTransactionAggregationStrategy<Store>(ValueField.AMOUNT, GroupField.ACCOUNT) {
                @Override
                @Nullable
                public Store getKey(Account account, User counteragent, Product product, DepartmentEntity department) {
                    return account.isStore() ? (Store) account : null;
                }
            };

    /**
     * Ungrouped total of the AMOUNT field.
     */
    TransactionAggregationStrategy<BigDecimal> AMOUNT_TOTAL =
            new TotalTransactionAggregationStrategy(ValueField.AMOUNT);

    /**
     * The returned projection both adds the needed columns to the query and maps each result row
     * to a TResult.
     */
    TypedProjection<TResult> getProjection(@NotNull final AccountingTransactionQueryType atQueryType);

    boolean containsCounterPartProjection();

    /**
     * Vector space whose addition combines per-row results into the final aggregate, for example
     * amount maps merged key by key.
     */
    DecimalVectorSpace<TResult> getResultGroup();
}
