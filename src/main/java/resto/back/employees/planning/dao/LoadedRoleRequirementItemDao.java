/*
 * In-memory DAO for role requirement items keyed by department and role; the generic loaded
 * timetable DAO does the work, given the entity class and entity manager.
 */
package resto.back.employees.planning.dao;

import resto.back.employees.planning.model.RoleRequirementItem;
import resto.back.employees.planning.model.RoleRequirementKey;
import resto.back.timetable.LoadedTimeTableItemDao;
import resto.db.AbstractMemoryEntityManager;

public class LoadedRoleRequirementItemDao extends LoadedTimeTableItemDao<RoleRequirementKey, RoleRequirementItem> {
    public LoadedRoleRequirementItemDao(AbstractMemoryEntityManager entityManager) {
        super(RoleRequirementItem.class, entityManager);
    }
}
