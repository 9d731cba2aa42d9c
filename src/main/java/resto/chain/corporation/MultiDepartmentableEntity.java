/*
 * Adds a setter to MultiDepartmentable; null is an accepted value for the department set.
 */
package resto.chain.corporation;

import java.util.Set;

import org.jetbrains.annotations.Nullable;

public interface MultiDepartmentableEntity extends MultiDepartmentable {

    void setDepartments(@Nullable Set<DepartmentEntity> departments);
}
