/*
 * Database DAO for role requirement items, keyed by department and role.
 */
package resto.back.employees.planning.dao;

import resto.back.employees.planning.model.RoleRequirementItem;
import resto.back.employees.planning.model.RoleRequirementKey;
import resto.back.timetable.DbTimeTableItemDao;

public class DbRoleRequirementItemDao extends DbTimeTableItemDao<RoleRequirementKey, RoleRequirementItem> {
    public DbRoleRequirementItemDao() {
        // The key spans two columns, so a criteria builder replaces a single key property.
        super(RoleRequirementItem.class, new RoleRequirementCriteriaBuilder());
    }
}
