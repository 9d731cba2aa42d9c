/*
 * Pairs a department with a role to identify planning requirements, such as those returned by
 * RoleRequirementItem.getKey. Ordering, equality and hashing all rest on the entities' ids:
 * compareTo and equals both go through ID_SORT, and hashCode hashes the ids. Two keys built from
 * different instances of the same department and role are therefore equal and sort together.
 */
package resto.back.employees.planning.model;

import static java.lang.String.format;
import static resto.core.EntityUtil.ENTITY_BY_ID_COMPARATOR;
import static resto.core.EntityUtil.getIdSafe;

import java.util.Comparator;
import java.util.Objects;

import org.hibernate.validator.NotNull;

import resto.chain.corporation.DepartmentEntity;
import resto.db.DataClass;
import resto.front.Role;

/**
 * Первичный ключ требований к должностям при планировании.
 */
@DataClass
public class RoleRequirementKey implements Comparable<RoleRequirementKey> {

	/**
	 * Orders by department id first, then by role id, both with ENTITY_BY_ID_COMPARATOR.
	 */
	public static final Comparator<RoleRequirementKey> ID_SORT = Comparator.
			comparing(RoleRequirementKey::getDepartment, ENTITY_BY_ID_COMPARATOR)
			.thenComparing(RoleRequirementKey::getRole, ENTITY_BY_ID_COMPARATOR);

	@NotNull
	@org.jetbrains.annotations.NotNull
	private final DepartmentEntity department;

	@NotNull
	@org.jetbrains.annotations.NotNull
	private final Role role;

	/**
	 * Protected constructor for hibernate
	 */
	protected RoleRequirementKey() {
		department = null;
		role = null;
	}

	/**
	 * Protected; other code creates keys through the static of factory.
	 */
	protected RoleRequirementKey(@org.jetbrains.annotations.NotNull DepartmentEntity department,
	                             @org.jetbrains.annotations.NotNull Role role) {

		this.department = department;
		this.role = role;
	}

	public static RoleRequirementKey of(@org.jetbrains.annotations.NotNull DepartmentEntity department,
	                                    @org.jetbrains.annotations.NotNull Role role){
		return new RoleRequirementKey(department, role);
	}

	public @org.jetbrains.annotations.NotNull DepartmentEntity getDepartment() {
		return department;
	}

	public @org.jetbrains.annotations.NotNull Role getRole() {
		return role;
	}

	@Override
	public int compareTo(@org.jetbrains.annotations.NotNull RoleRequirementKey that) {
		return ID_SORT.compare(this, that);
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		// The exact class check means an instance of a subclass never equals an instance of this
		// class.
		if (o == null || getClass() != o.getClass()) return false;
		RoleRequirementKey that = (RoleRequirementKey) o;
		// Delegating to ID_SORT keeps equals consistent with compareTo.
		return ID_SORT.compare(this, that) == 0;
	}

	@Override
	public int hashCode() {
		// Hashes the same ids that equals compares, so equal keys give equal hashes.
		return Objects.hash(getIdSafe(department), getIdSafe(role));
	}

	@Override
	public String toString() {
		// Shows names rather than ids, for example "[Kitchen, Cook]".
		return format("[%s, %s]", department.getName(), role.getName());
	}

}
