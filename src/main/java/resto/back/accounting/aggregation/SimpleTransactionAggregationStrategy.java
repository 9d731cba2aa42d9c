/*
 * Builds a typed query projection from one value field plus optional group fields, and turns each
 * result row back into a TResult through the subclass's transformResult. getProjection appends the
 * group projections in constructor order and then the value projection. The row mapper then reads
 * all four possible group columns and the value and hands them to transformResult.
 * containsCounterPartProjection reports whether any configured group field is a counterpart one.
 */
package resto.back.accounting.aggregation;

import java.util.Arrays;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.back.accounting.Account;
import resto.back.accounting.dao.AccountingTransactionQueryType;
import resto.back.store.Product;
import resto.chain.corporation.DepartmentEntity;
import resto.db.hibernate.CriteriaResult;
import resto.db.hibernate.ProjectionBuilder;
import resto.db.hibernate.TypedProjection;
import resto.front.User;

abstract class SimpleTransactionAggregationStrategy<TValue, TResult> implements TransactionAggregationStrategy<TResult> {
    /**
     * Shared empty array used when the varargs argument arrives as an explicit null.
     */
    private final static GroupField[] NO_GROUP_FIELDS = {};

    @NotNull
    private final ValueField valueField;
    @NotNull
    private final GroupField[] groupFields;

    protected SimpleTransactionAggregationStrategy(@NotNull ValueField valueField, GroupField... groupFields) {
        this.valueField = valueField;
        // Copying the array keeps later changes to the caller's array from altering the
        // projections this strategy builds.
        this.groupFields = groupFields == null ? NO_GROUP_FIELDS : Arrays.copyOf(groupFields, groupFields.length);
    }

    @Override
    @Nullable
    public TypedProjection<TResult> getProjection(@NotNull final AccountingTransactionQueryType atQueryType) {
        TypedProjection<?> projValue = valueField.getProjection(atQueryType);

        ProjectionBuilder builder = new ProjectionBuilder();
        for (GroupField groupField : groupFields)
            builder.append(groupField.getProjection(atQueryType));
        // The value projection goes after all group projections, so the grouping columns come
        // first in the built projection.
        builder.append(projValue);

        // Account, counteragent, product and department are all read whatever was grouped, each
        // with null as the second argument, which is why transformResult must accept null for
        // every one of them.
        return builder.build((CriteriaResult result) -> {
            Account account = (Account) result.get(GroupField.ACCOUNT.getProjection(atQueryType), null);
            User counteragent = (User) result.get(GroupField.COUNTERAGENT.getProjection(atQueryType), null);
            Product product = (Product) result.get(GroupField.PRODUCT.getProjection(atQueryType), null);
            DepartmentEntity department = (DepartmentEntity) result.get(GroupField.DEPARTMENT.getProjection(atQueryType), null);

            TValue amount = (TValue) result.get(projValue);
            return transformResult(account, counteragent, product, department, amount);
        });
    }

    @Nullable
    protected abstract TResult transformResult(@Nullable Account account, @Nullable User counteragent, @Nullable Product product,
                                               @Nullable DepartmentEntity department, @Nullable TValue amount);

    @Override
    public boolean containsCounterPartProjection() {
        // Uses the group fields given to the constructor only, so a strategy with no group fields
        // always answers false.
        return Arrays.stream(groupFields).anyMatch(GroupField::isCounterPart);
    }
}
