/*
 * Builds a Hibernate projection that selects one value per combination of the chosen group fields,
 * and turns each result row into a one-entry AmountMap keyed by a partial GroupKey. The value
 * field supplies both the projection of the amount and the result group used to create the maps,
 * while each group field adds one grouped projection. containsCounterPartProjection reports
 * whether any group field reads the counterpart side of a transaction.
 */
package resto.back.accounting.aggregation;

import java.util.Collection;
import java.util.Objects;

import org.jetbrains.annotations.NotNull;

import resto.back.accounting.dao.AccountingTransactionQueryType;
import resto.db.hibernate.CriteriaResult;
import resto.db.hibernate.ProjectionBuilder;
import resto.db.hibernate.TypedProjection;
import resto.utils.DecimalVectorSpace;
import resto.utils.collect.AmountMap;
import resto.utils.math.AmountMapVectorSpace;

/**
 * Стратегия агрегации с настраиваемым набором полей, по которым идет группировка.
 */
public class CustomGroupedTransactionAggregationStrategy<TValue> implements TransactionAggregationStrategy<AmountMap<GroupKey, TValue>> {
    /**
     * Поле, которое требуется отдать по результатам вызова.
     */
    private final @NotNull ValueField valueField;
    /**
     * Поля, по которым идет группировка результатов.
     */
    private final @NotNull Collection<GroupField> groupFields;

    /**
     * Создание стратегии.
     * @param valueField Поле, которое требуется отдать по результатам вызова
     * @param groupFields Поля, по которым идет группировка результатов
     */
    public CustomGroupedTransactionAggregationStrategy(@NotNull ValueField valueField, @NotNull Collection<GroupField> groupFields) {
        this.valueField = valueField;
        this.groupFields = groupFields;
    }

    @Override
    @SuppressWarnings({"unchecked", "rawtypes"})
    public DecimalVectorSpace<AmountMap<GroupKey, TValue>> getResultGroup() {
        // The raw cast is needed because AmountMapVectorSpace is created without key and value
        // type arguments; it is derived from the same value field result group that getProjection
        // uses to create each row's map.
        return (DecimalVectorSpace) new AmountMapVectorSpace(valueField.getResultGroup());
    }

    @Override
    public TypedProjection<AmountMap<GroupKey, TValue>> getProjection(@NotNull AccountingTransactionQueryType atQueryType) {
        // The value projection is kept in a local so the row mapper below reads the amount back
        // with the very object that was appended to the builder.
        TypedProjection<?> projValue = valueField.getProjection(atQueryType);
        ProjectionBuilder builder = new ProjectionBuilder();
        for (GroupField groupField : groupFields) {
            builder.append(groupField.getProjection(atQueryType));
        }
        // Group projections are appended first, in the collection's iteration order, and the value
        // projection comes last.
        builder.append(projValue);
        return builder.build((CriteriaResult result) -> {
            // The key holds the value of each listed group field and null in every other
            // component.
            GroupKey partialKey = GroupKey.newPartialKey(groupFields, atQueryType, result);
            // A null amount in a row fails with a NullPointerException whose message names the
            // value field and the group fields, instead of entering the map.
            Object amountObject = Objects.requireNonNull(result.get(projValue), () -> String.format("Null result when selecting %s grouped by %s", valueField, groupFields));
            AmountMap<GroupKey, TValue> amountMap = AmountMap.newInstance(valueField.getResultGroup());
            // Each row gives a single entry; for example a row grouped by ACCOUNT with account A
            // gives a map of one key (account A, the rest null) to the value read from the amount.
            amountMap.add(partialKey, valueField.readValue(amountObject));
            return amountMap;
        });
    }

    @Override
    public boolean containsCounterPartProjection() {
        // Only COUNTERPART_ACCOUNT is declared with counterPart set, so this is true exactly when
        // it is among the group fields; an empty collection gives false.
        return groupFields.stream().anyMatch(GroupField::isCounterPart);
    }
}
