/*
 * Immutable value pair of an optional legal person and a required department, marked as a data
 * class. Two pairs are equal when both members match by equals(), with null legal persons treated
 * as equal, and hashCode() is built from the same two fields.
 */
package resto.back.employees;

import com.google.common.base.Objects;

import org.hibernate.validator.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.chain.corporation.DepartmentEntity;
import resto.chain.corporation.JurPerson;
import resto.db.DataClass;
import resto.db.DefaultNull;

@DataClass
public class JurPersonDepartmentPair {

    @DefaultNull
    @Nullable
    private final JurPerson jurPerson;
    @NotNull
    @org.jetbrains.annotations.NotNull
    private final DepartmentEntity department;

    /**
     * Protected no-argument constructor for the persistence layer; it leaves both fields null
     * despite the not-null department.
     */
    @SuppressWarnings("NullableProblems")
    protected JurPersonDepartmentPair() {
        this.jurPerson = null;
        this.department = null;
    }

    public JurPersonDepartmentPair(@Nullable JurPerson jurPerson,
            @org.jetbrains.annotations.NotNull DepartmentEntity department) {
        this.jurPerson = jurPerson;
        this.department = department;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        // Requires the exact same class, so an instance of a subclass never equals a plain pair.
        if (o == null || getClass() != o.getClass()) {
            return false;
        }

        final JurPersonDepartmentPair that = (JurPersonDepartmentPair) o;

        return Objects.equal(jurPerson, that.jurPerson) && Objects.equal(department, that.department);
    }

    @Override
    public int hashCode() {
        // Hashes the same two fields that equals() compares, which keeps the pair usable as a key
        // in a hash map or set.
        return Objects.hashCode(jurPerson, department);
    }

    @Nullable
    public JurPerson getJurPerson() {
        return jurPerson;
    }

    @org.jetbrains.annotations.NotNull
    public DepartmentEntity getDepartment() {
        return department;
    }
}
