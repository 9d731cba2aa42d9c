/*
 * Marks objects that may belong to a department and offers a Guava function for extracting it.
 */
package resto.chain.corporation;

import com.google.common.base.Function;

import org.jetbrains.annotations.Nullable;

public interface Departmentable {

    Function<Departmentable, DepartmentEntity> FUNCTION_DEPARTMENT =
            departmentable -> departmentable.getDepartment();

    @Nullable
    DepartmentEntity getDepartment();
}
