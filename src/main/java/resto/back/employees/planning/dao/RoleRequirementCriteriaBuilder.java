/*
 * Turns a composite role requirement key into Hibernate criteria over the item's department and
 * role columns.
 */
package resto.back.employees.planning.dao;

import org.hibernate.criterion.Conjunction;
import org.hibernate.criterion.Criterion;

import resto.back.employees.planning.model.RoleRequirementItem;
import resto.back.employees.planning.model.RoleRequirementKey;
import resto.db.hibernate.PropertyCriteriaBuilder;
import resto.db.hibernate.TypedProjection;

public class RoleRequirementCriteriaBuilder implements PropertyCriteriaBuilder<RoleRequirementKey> {
    @Override
    public Criterion isEqualTo(RoleRequirementKey key) {
        // A row matches only when both department and role equal the key's parts; a matching
        // department alone is not enough.
        return new Conjunction()
            .add(RoleRequirementItem.DEPARTMENT.isEqualTo(key.getDepartment()))
            .add(RoleRequirementItem.ROLE.isEqualTo(key.getRole()));
    }

    @Override
    public Criterion isNotNull() {
        // Both parts must be set for a row to count as having a key.
        return new Conjunction()
            .add(RoleRequirementItem.DEPARTMENT.isNotNull())
            .add(RoleRequirementItem.ROLE.isNotNull());
    }

    public TypedProjection<RoleRequirementKey> typedValue() {
        return null;
    }

    @Override
    public TypedProjection<RoleRequirementKey> typedGroupValue() {
        return null;
    }
}
