/*
 * Holds one combination of grouping values (account, counteragent, product, counterpart account,
 * department, cash flow category and conception) used as the map key for aggregated amounts.
 * Components that are not grouped by stay null, so two keys built for the same set of group fields
 * are equal exactly when their grouped values are equal. Partial keys come from three sources: an
 * in-memory TransactionWrapper, a query result row read through each field's projection, or an
 * existing key narrowed to fewer fields. Each factory asks GroupField for a value only when that
 * field is in the given collection. equals and hashCode cover all seven components, and toString
 * and formatShort render them by name.
 */
package resto.back.accounting.aggregation;

import com.google.common.base.MoreObjects;

import java.util.Collection;
import java.util.Objects;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.back.accounting.Account;
import resto.back.accounting.CashFlowCategory;
import resto.back.accounting.TransactionWrapper;
import resto.back.accounting.dao.AccountingTransactionQueryType;
import resto.back.store.Product;
import resto.chain.corporation.DepartmentEntity;
import resto.config.Conception;
import resto.db.hibernate.CriteriaResult;
import resto.front.User;
import resto.utils.Named;

/**
 * Ключ группировки данных транзакции. Заполнение компонентов зависит от
 * вида отчета и может быть частичным.
 * Ключ можно использовать при выборке агрегированных данных из БД или
 * загрузке данных в память для последующей агрегации.
 */
public class GroupKey {
    // Аккаунт
    private final @Nullable Account account;

    // Контрагент
    private final @Nullable User counteragent;

    // Товар
    private final @Nullable Product product;

    // Корреспондирующий аккаунт
    private final @Nullable Account counterPartAccount;

    // Подразделение
    private final @Nullable DepartmentEntity department;

    // Статья проводки:
    private final @Nullable CashFlowCategory cashFlowCategory;

    // Концепция
    private final @Nullable Conception conception;

    /**
     * Parameters follow the order of the GroupField constants; any may be null, which means the
     * key does not group by that component.
     */
    public GroupKey(@Nullable Account account,
                    @Nullable User counteragent,
                    @Nullable Product product,
                    @Nullable Account counterPartAccount,
                    @Nullable DepartmentEntity department,
                    @Nullable CashFlowCategory cashFlowCategory,
                    @Nullable Conception conception) {
        this.account = account;
        this.counteragent = counteragent;
        this.product = product;
        this.counterPartAccount = counterPartAccount;
        this.department = department;
        this.cashFlowCategory = cashFlowCategory;
        this.conception = conception;
    }

    /**
     * Builds a key from an in-memory transaction; for example with groupFields ACCOUNT and
     * DEPARTMENT only the account and the department are read and the other five components stay
     * null. Duplicates in groupFields change nothing, since only membership is tested.
     */
    public static @NotNull GroupKey newPartialKey(@NotNull Collection<GroupField> groupFields, @NotNull TransactionWrapper tr) {
        return new GroupKey(
                getValueIfGroupedBy(tr, groupFields, GroupField.ACCOUNT),
                getValueIfGroupedBy(tr, groupFields, GroupField.COUNTERAGENT),
                getValueIfGroupedBy(tr, groupFields, GroupField.PRODUCT),
                getValueIfGroupedBy(tr, groupFields, GroupField.COUNTERPART_ACCOUNT),
                getValueIfGroupedBy(tr, groupFields, GroupField.DEPARTMENT),
                getValueIfGroupedBy(tr, groupFields, GroupField.CASH_FLOW_CATEGORY),
                getValueIfGroupedBy(tr, groupFields, GroupField.CONCEPTION)
        );
    }

    private static @Nullable <T> T getValueIfGroupedBy(@NotNull TransactionWrapper tr, @NotNull Collection<GroupField> groupFields, @NotNull GroupField groupField) {
        // Membership is tested with the caller's collection contains, seven times per key, so its
        // cost follows the collection type.
        return groupFields.contains(groupField) ? groupField.getValue(tr) : null;
    }

    /**
     * Builds a key from one row of a query that selected a grouped projection for each field in
     * groupFields under the same query type, since each component is read back through that
     * field's projection.
     */
    public static @NotNull GroupKey newPartialKey(@NotNull Collection<GroupField> groupFields, @NotNull AccountingTransactionQueryType atQueryType, @NotNull CriteriaResult result) {
        return new GroupKey(
                getValueIfGroupedBy(atQueryType, result, groupFields, GroupField.ACCOUNT),
                getValueIfGroupedBy(atQueryType, result, groupFields, GroupField.COUNTERAGENT),
                getValueIfGroupedBy(atQueryType, result, groupFields, GroupField.PRODUCT),
                getValueIfGroupedBy(atQueryType, result, groupFields, GroupField.COUNTERPART_ACCOUNT),
                getValueIfGroupedBy(atQueryType, result, groupFields, GroupField.DEPARTMENT),
                getValueIfGroupedBy(atQueryType, result, groupFields, GroupField.CASH_FLOW_CATEGORY),
                getValueIfGroupedBy(atQueryType, result, groupFields, GroupField.CONCEPTION)
        );
    }

    @SuppressWarnings("unchecked")
    private static @Nullable <T> T getValueIfGroupedBy(@NotNull AccountingTransactionQueryType atQueryType, @NotNull CriteriaResult result, @NotNull Collection<GroupField> groupFields, @NotNull GroupField groupField) {
        // The cast to T is erased, so a row value of the wrong entity type fails with
        // ClassCastException when it is passed to the constructor, not here.
        return groupFields.contains(groupField) ? (T) result.get(groupField.getProjection(atQueryType)) : null;
    }

    /**
     * Narrows this key to groupFields: listed components are copied and the rest become null. For
     * example, a key with account A and department D narrowed to ACCOUNT alone keeps only account
     * A. Listing a field this key lacks leaves it null.
     */
    public @NotNull GroupKey toPartialKey(@NotNull Collection<GroupField> groupFields) {
        return new GroupKey(
                getValueIfGroupedBy(groupFields, GroupField.ACCOUNT),
                getValueIfGroupedBy(groupFields, GroupField.COUNTERAGENT),
                getValueIfGroupedBy(groupFields, GroupField.PRODUCT),
                getValueIfGroupedBy(groupFields, GroupField.COUNTERPART_ACCOUNT),
                getValueIfGroupedBy(groupFields, GroupField.DEPARTMENT),
                getValueIfGroupedBy(groupFields, GroupField.CASH_FLOW_CATEGORY),
                getValueIfGroupedBy(groupFields, GroupField.CONCEPTION)
        );
    }

    private @Nullable <T> T getValueIfGroupedBy(@NotNull Collection<GroupField> groupFields, @NotNull GroupField groupField) {
        // Reads the component back from this key through the field's own GroupKey getter.
        return groupFields.contains(groupField) ? groupField.getValue(this) : null;
    }

    public @Nullable Account getAccount() {
        return account;
    }

    public @Nullable User getCounteragent() {
        return counteragent;
    }

    public @Nullable Product getProduct() {
        return product;
    }

    public @Nullable Account getCounterPartAccount() {
        return counterPartAccount;
    }

    public @Nullable DepartmentEntity getDepartment() {
        return department;
    }

    public @Nullable CashFlowCategory getCashFlowCategory() {
        return cashFlowCategory;
    }

    public @Nullable Conception getConception() {
        return conception;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        GroupKey groupKey = (GroupKey) o;
        // Compares all seven components with null equal to null, so keys from different sources
        // match once their grouped entities are equal by those entities' own equals.
        return Objects.equals(account, groupKey.account) &&
                Objects.equals(counteragent, groupKey.counteragent) &&
                Objects.equals(product, groupKey.product) &&
                Objects.equals(counterPartAccount, groupKey.counterPartAccount) &&
                Objects.equals(department, groupKey.department) &&
                Objects.equals(cashFlowCategory, groupKey.cashFlowCategory) &&
                Objects.equals(conception, groupKey.conception);
    }

    @Override
    public int hashCode() {
        // Hashes the same seven components that equals compares, keeping both consistent for use
        // as a map key.
        return Objects.hash(account,
                counteragent,
                product,
                counterPartAccount,
                department,
                cashFlowCategory,
                conception
        );
    }


    private MoreObjects.ToStringHelper newToStringHelper() {
        // Shared by toString and formatShort; each component is labelled with its field name and
        // rendered through Named.FUNCTION_NAME.
        return MoreObjects.toStringHelper(this)
                .add("account", Named.FUNCTION_NAME.apply(account))
                .add("counteragent", Named.FUNCTION_NAME.apply(counteragent))
                .add("product", Named.FUNCTION_NAME.apply(product))
                .add("counterPartAccount", Named.FUNCTION_NAME.apply(counterPartAccount))
                .add("department", Named.FUNCTION_NAME.apply(department))
                .add("cashFlowCategory", Named.FUNCTION_NAME.apply(cashFlowCategory))
                .add("conception", Named.FUNCTION_NAME.apply(conception));

    }

    public @NotNull String formatShort() {
        // Same rendering as toString, but entries whose rendered value is null are left out.
        return newToStringHelper().omitNullValues().toString();
    }

    @Override
    public String toString() {
        // Keeps all seven entries, including those whose rendered value is null.
        return newToStringHelper().toString();
    }
}
