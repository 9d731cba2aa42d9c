/*
 * Enumerates the transaction attributes that aggregated results can be grouped by, binding each to
 * three lookups of the same entity: from a GroupKey, from an in-memory TransactionWrapper, and
 * from the query property for a given AccountingTransactionQueryType. The property lookup serves
 * the query side: isIn turns it into a filter criterion and getProjection into a grouped
 * projection, while the two getValue overloads read the value back from a wrapper or a key.
 * ACCOUNT, COUNTERAGENT and PRODUCT take their property from the query type's own part,
 * COUNTERPART_ACCOUNT from its counterpart part, and the last three use fixed
 * AccountingTransaction properties whatever the query type.
 */
package resto.back.accounting.aggregation;

import java.util.Collection;
import java.util.function.Function;

import org.hibernate.criterion.Criterion;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.back.accounting.Account;
import resto.back.accounting.AccountingTransaction;
import resto.back.accounting.CashFlowCategory;
import resto.back.accounting.TransactionWrapper;
import resto.back.accounting.dao.AccountingTransactionQueryType;
import resto.back.store.Product;
import resto.chain.corporation.DepartmentEntity;
import resto.config.Conception;
import resto.db.PersistedEntity;
import resto.db.hibernate.Property;
import resto.db.hibernate.PropertyValuesAllowedRaw;
import resto.db.hibernate.TypedProjection;
import resto.front.User;

/**
 * Поле для группировки результатов при агрегации по транзакциям.
 */
public enum GroupField {
    /** Аккаунт. */
    ACCOUNT(Account.class, false, GroupKey::getAccount, TransactionWrapper::getAccount, toFlag -> toFlag.getPartProperties().getAccount()),
    /** Контрагент. */
    COUNTERAGENT(User.class, false, GroupKey::getCounteragent, TransactionWrapper::getCounteragent, toFlag -> toFlag.getPartProperties().getCounteragent()),
    /** Товар. */
    PRODUCT(Product.class, false, GroupKey::getProduct, TransactionWrapper::getProduct, toFlag -> toFlag.getPartProperties().getProduct()),
    /** Корреспондирующий аккаунт */
    COUNTERPART_ACCOUNT(Account.class, true, GroupKey::getCounterPartAccount, tr -> tr.getSecondaryPart().getAccount(), toFlag -> toFlag.getCounterPartProperties().getAccount()),
    /** Подразделение. */
    DEPARTMENT(DepartmentEntity.class, false, GroupKey::getDepartment, TransactionWrapper::getDepartment, toFlag -> AccountingTransaction.DEPARTMENT),
    /** Статья проводки */
    CASH_FLOW_CATEGORY(CashFlowCategory.class, false, GroupKey::getCashFlowCategory, TransactionWrapper::getCashFlowCategory, toFlag -> AccountingTransaction.CASH_FLOW_CATEGORY),
    /** Концепция */
    CONCEPTION(Conception.class, false, GroupKey::getConception, TransactionWrapper::getConception, toFlag -> AccountingTransaction.CONCEPTION);

    /** Тип данных для хранения. */
    private final @NotNull Class<? extends PersistedEntity> dataType;
    /** Признак поля корреспондирующей части проводки. */
    private final boolean counterPart;
    /** Извлечение значения поля из ключа группировки. */
    private final @NotNull Function<GroupKey, ? extends PersistedEntity> groupKeyValueExtractor;
    /**
     * Reads the field from an in-memory transaction; for COUNTERPART_ACCOUNT it goes through the
     * secondary part's account.
     */
    private final @NotNull Function<TransactionWrapper, ? extends PersistedEntity> transactionWrapperValueExtractor;
    /**
     * Maps a query type to the property used for both filtering and grouping on this field.
     */
    private final @NotNull Function<AccountingTransactionQueryType, Property<? extends PersistedEntity>> transactionPropertyFunction;

    <T extends PersistedEntity> GroupField(@NotNull Class<T> dataType, boolean counterPart,
                                           @NotNull Function<GroupKey, T> groupKeyValueExtractor,
                                           @NotNull Function<TransactionWrapper, T> transactionWrapperValueExtractor,
                                           @NotNull Function<AccountingTransactionQueryType, Property<T>> transactionPropertyFunction) {
        // The constructor's type parameter T ties the class and all three functions to one entity
        // type, so each constant's lookups agree; the fields then keep only the wildcard bound.
        this.dataType = dataType;
        this.counterPart = counterPart;
        this.groupKeyValueExtractor = groupKeyValueExtractor;
        this.transactionWrapperValueExtractor = transactionWrapperValueExtractor;
        // The double cast through a raw Function is required because Function<A, Property<T>> is
        // not a subtype of Function<A, Property<? extends PersistedEntity>> in Java generics.
        this.transactionPropertyFunction = (Function<AccountingTransactionQueryType, Property<? extends PersistedEntity>>) (Function) transactionPropertyFunction;
    }

    public @NotNull Class<? extends PersistedEntity> getDataType() {
        return dataType;
    }

    public boolean isCounterPart() {
        return counterPart;
    }

    @NotNull
    public <T> Criterion isIn(@NotNull AccountingTransactionQueryType atQueryType, @NotNull Collection<T> filterValues) {
        // Limits this field's property for the given query type to filterValues; the element type
        // T is not checked against the field's data type.
        PropertyValuesAllowedRaw propertyValuesAllowedRaw = PropertyValuesAllowedRaw.ofLegacy(transactionPropertyFunction.apply(atQueryType));
        return propertyValuesAllowedRaw.isIn(filterValues);
    }

    @NotNull
    @SuppressWarnings("unchecked")
    public <T> TypedProjection<T> getProjection(@NotNull AccountingTransactionQueryType atQueryType) {
        // The type argument of the returned projection is an unchecked cast, so the caller chooses
        // T and must match the field's data type.
        return (TypedProjection<T>) transactionPropertyFunction.apply(atQueryType).typedGroupValue();
    }

    @SuppressWarnings("unchecked")
    public @Nullable <T> T getValue(@NotNull TransactionWrapper tr) {
        // The unchecked cast means a mismatched T is reported only as a ClassCastException where
        // the caller uses the result.
        return (T) transactionWrapperValueExtractor.apply(tr);
    }

    @SuppressWarnings("unchecked")
    public @Nullable <T> T getValue(@NotNull GroupKey groupKey) {
        // Returns null when the key was built without this component.
        return (T) groupKeyValueExtractor.apply(groupKey);
    }
}
