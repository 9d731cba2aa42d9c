/*
 * Tests departments against a fixed set that acts as an allow-list or, with excluding set, a
 * deny-list.
 */
package resto.chain.corporation;

import com.google.common.base.Predicate;
import com.google.common.collect.Sets;

import java.util.Collections;
import java.util.Set;

import org.hibernate.validator.NotNull;

import resto.db.ConstructorWithoutArgs;
import resto.db.DataClassEntityField;

@DataClassEntityField
public class DepartmentFilter implements Predicate<DepartmentEntity> {

    @NotNull
    @org.jetbrains.annotations.NotNull
    private final Set<DepartmentEntity> departments;
    private final boolean excluding;

    @ConstructorWithoutArgs(publicInSharp = true)
    protected DepartmentFilter() {
        departments = null;
        excluding = false;
    }

    /**
     * Copies the given set, so later changes to the caller's set do not reach the filter.
     */
    public DepartmentFilter(Set<DepartmentEntity> departments, boolean excluding) {
        this.departments = Sets.newHashSet(departments);
        this.excluding = excluding;
    }

    @org.jetbrains.annotations.NotNull
    public Set<DepartmentEntity> getDepartments() {
        // Returns a read-only view over the internal copy.
        return Collections.unmodifiableSet(departments);
    }

    public boolean isExcluding() {
        return excluding;
    }

    @Override
    public boolean apply(DepartmentEntity department) {
        // XOR of the flag and membership: a listed department passes when excluding is false; when
        // it is true, a listed one fails and an unlisted one passes. Lookup relies on
        // DepartmentEntity hashCode and equals.
        return excluding ^ departments.contains(department);
    }
}
