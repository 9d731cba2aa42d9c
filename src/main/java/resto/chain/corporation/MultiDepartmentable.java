/*
 * Exposes a set of departments that may be null, so callers must check it.
 */
package resto.chain.corporation;

import java.util.Set;

import org.jetbrains.annotations.Nullable;

public interface MultiDepartmentable {

    @Nullable
    Set<DepartmentEntity> getDepartments();
}
