/*
 * Describes the departments, and so the stores, a rule applies to: a set of departments plus an
 * inverse flag, built from and turned back into a SetPredicate. Each check rebuilds a predicate
 * from the stored set, and narrowing by a department returns a new specification instead of
 * changing this one. Shared ANY and NONE instances wrap SetPredicate.getAny() and getNone().
 */
package resto.back.store;

import java.util.Comparator;
import java.util.Set;
import java.util.TreeSet;

import org.hibernate.validator.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.chain.corporation.CorporatedEntity;
import resto.chain.corporation.DepartmentEntity;
import resto.db.DataClassEntityField;
import resto.db.Entity;

@DataClassEntityField
public class StoreSpecification {
    private static final StoreSpecification ANY = new StoreSpecification(SetPredicate.getAny());

    private static final StoreSpecification NONE = new StoreSpecification(SetPredicate.getNone());

    @NotNull
    private Set<DepartmentEntity> departments;

    /**
     * Passed to SetPredicate together with the set, and returned as is when a null store is
     * checked.
     */
    private boolean inverse;

    /**
     * Leaves departments null and inverse false; equals and hashCode accept the null set.
     */
    @SuppressWarnings("UnusedDeclaration")
    protected StoreSpecification() {
    }

    /**
     * Takes the predicate's set and inverse flag; the elements are copied into a new sorted set,
     * so later changes to the predicate's set do not reach this object.
     */
    public StoreSpecification(@org.jetbrains.annotations.NotNull SetPredicate<DepartmentEntity> setPredicate) {
        this(setPredicate.getSet(), setPredicate.isInverse());
    }

    public StoreSpecification(@org.jetbrains.annotations.NotNull Set<DepartmentEntity> departments, boolean inverse) {
        // Kept sorted by department name, with null names last, then by id, so departments with
        // the same name stay distinct; equals compares these sorted sets.
        this.departments = new TreeSet<>(
                Comparator.comparing(
                        CorporatedEntity::getName, Comparator.nullsLast(Comparator.naturalOrder())
                ).thenComparing(Entity::getId, Comparator.nullsLast(Comparator.naturalOrder()))
        );
        // Departments equal by both name and id collapse into one entry here.
        this.departments.addAll(departments);
        this.inverse = inverse;
    }

    @org.jetbrains.annotations.NotNull
    public SetPredicate<DepartmentEntity> getPredicate() {
        // Builds a new predicate from the stored set and flag on every call.
        return SetPredicate.newInstance(departments, inverse);
    }

    public boolean isSatisfiedBy(@Nullable Store store) {
        // A null store gives the inverse flag directly without consulting the predicate; otherwise
        // the store's department is tested.
        return store == null ? inverse : isSatisfiedBy(store.getDepartment());
    }

    public boolean isSatisfiedBy(@Nullable DepartmentEntity department) {
        return getPredicate().isSatisfiedBy(department);
    }

    @org.jetbrains.annotations.NotNull
    public StoreSpecification asSatisfiedBy(@Nullable DepartmentEntity department) {
        // A null department returns this unchanged; otherwise the current predicate is combined
        // through and() with SetPredicate.anyOf(department), and a new specification wraps the
        // result.
        return department == null ? this
                : new StoreSpecification(getPredicate().and(SetPredicate.anyOf(department)));
    }

    public static StoreSpecification singleton(DepartmentEntity department) {
        return new StoreSpecification(SetPredicate.singleton(department));
    }

    public static StoreSpecification anyOf(DepartmentEntity... department) {
        return new StoreSpecification(SetPredicate.anyOf(department));
    }

    public static StoreSpecification anyExcept(DepartmentEntity... department) {
        return new StoreSpecification(SetPredicate.anyExcept(department));
    }

    public static StoreSpecification getAny() {
        return ANY;
    }

    public static StoreSpecification getNone() {
        return NONE;
    }

    @SuppressWarnings("SimplifiableIfStatement")
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        StoreSpecification that = (StoreSpecification) o;

        if (inverse != that.inverse) return false;
        // Set equality, where a null set, left by the no-argument constructor, matches only
        // another null set.
        return !(departments != null ? !departments.equals(that.departments) : that.departments != null);
    }

    @Override
    public int hashCode() {
        int result = departments != null ? departments.hashCode() : 0;
        result = 31 * result + (inverse ? 1 : 0);
        return result;
    }
}
