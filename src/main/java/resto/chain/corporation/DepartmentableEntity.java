/*
 * Adds a setter to department ownership so the owning department can be assigned or changed.
 */
package resto.chain.corporation;

import resto.db.FrontSourceEntity;

@FrontSourceEntity(override = "setDepartment null CorporationService.getRMSCorporatedHierarchy().getDepartment()")
public interface DepartmentableEntity extends Departmentable {

    void setDepartment(DepartmentEntity departmentEntity);
}
