/*
 * Turns a PriceListItemKey into Hibernate criteria and projections over four PriceListItem
 * properties: department, product, product size and scheduled document id. isEqualTo joins one
 * equality per property with AND. It drops the schedule test when the key carries ID_ANY_SCHEDULE,
 * so such a key matches items under any schedule. typedValue and typedGroupValue both go through
 * createProjection, which appends the four property projections in a fixed order and rebuilds a
 * key from each result row.
 */
package resto.chain.menu;

import org.hibernate.criterion.Conjunction;
import org.hibernate.criterion.Criterion;
import org.hibernate.criterion.Junction;

import resto.back.store.Product;
import resto.back.store.ProductSize;
import resto.chain.corporation.DepartmentEntity;
import resto.db.Guid;
import resto.db.hibernate.CriteriaResult;
import resto.db.hibernate.ProjectionBuilder;
import resto.db.hibernate.Property;
import resto.db.hibernate.PropertyCriteriaBuilder;
import resto.db.hibernate.TypedProjection;

public class PriceListItemKeyCriteriaBuilder implements PropertyCriteriaBuilder<PriceListItemKey> {

    private final Property<DepartmentEntity> criteriaBuilderDepartment = PriceListItem.DEPARTMENT;
    private final Property<Product> criteriaBuilderProduct = PriceListItem.PRODUCT;
    private final Property<ProductSize> criteriaBuilderProductSize = PriceListItem.PRODUCT_SIZE;
    private final Property<Guid> criteriaBuilderScheduledDocumentId = PriceListItem.SCHEDULED_DOCUMENT;

    @Override
    public Criterion isEqualTo(PriceListItemKey key) {
        // A Conjunction requires every added part to hold. The key must be non-null, since its
        // getters are called without a check.
        final Junction conjunction = new Conjunction()
                .add(criteriaBuilderDepartment.isEqualTo(key.getDepartment()))
                .add(criteriaBuilderProduct.isEqualTo(key.getProduct()))
                .add(criteriaBuilderProductSize.isEqualTo(key.getProductSize()));
        if (!PriceListItemKey.ID_ANY_SCHEDULE.equals(key.getScheduledDocumentId())) {
            // Если идентификатор ID "Любое расписание" указан в ключе, то не добавляем в запрос
            conjunction.add(criteriaBuilderScheduledDocumentId.isEqualTo(key.getScheduledDocumentId()));
        }
        return conjunction;
    }

    @Override
    public Criterion isNotNull() {
        // A key is present when department and product are set; size and schedule id may be null,
        // as in PriceListItem.getKey.
        return new Conjunction()
            .add(criteriaBuilderDepartment.isNotNull())
            .add(criteriaBuilderProduct.isNotNull());
    }

    public TypedProjection<PriceListItemKey> typedValue() {
        return createProjection(criteriaBuilderDepartment.typedValue(), criteriaBuilderProduct.typedValue(), criteriaBuilderProductSize.typedValue(), criteriaBuilderScheduledDocumentId.typedValue());
    }

    /**
     * Uses the grouping form of the same four projections in the same order, so rows grouped by
     * the full key are turned back into keys exactly as in typedValue.
     */
    @Override
    public TypedProjection<PriceListItemKey> typedGroupValue() {
        return createProjection(criteriaBuilderDepartment.typedGroupValue(), criteriaBuilderProduct.typedGroupValue(), criteriaBuilderProductSize.typedGroupValue(), criteriaBuilderScheduledDocumentId.typedGroupValue());
    }

    private static TypedProjection<PriceListItemKey> createProjection(
            TypedProjection<DepartmentEntity> projectionDepartment,
            TypedProjection<Product> projectionProduct,
            TypedProjection<ProductSize> projectionProductSize,
            TypedProjection<Guid> projectionSchedule) {
        // All four projections are appended to one builder, so one query row carries the whole
        // key.
        final ProjectionBuilder projectionBuilder = new ProjectionBuilder();
        projectionBuilder.append(projectionDepartment);
        projectionBuilder.append(projectionProduct);
        projectionBuilder.append(projectionProductSize);
        projectionBuilder.append(projectionSchedule);
        // Each value is read by its own projection object rather than by column position. It is
        // then cast to that property's type, so a key is rebuilt even when size or schedule id
        // come back null.
        return projectionBuilder.build((CriteriaResult criteriaResult) ->
                new PriceListItemKey(
                        (DepartmentEntity) criteriaResult.get(projectionDepartment),
                        (Product) criteriaResult.get(projectionProduct),
                        (ProductSize) criteriaResult.get(projectionProductSize),
                        (Guid) criteriaResult.get(projectionSchedule)
                ));
    }
}
