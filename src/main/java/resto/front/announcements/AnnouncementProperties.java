/*
 * Holds the display settings and visibility scope of one announcement, kept as an embedded
 * data-class value whose defaults are declared on each field. AnnouncementHelper reads it when
 * filtering: the two flags are matched against the front and office selectors, and the three sets
 * decide who may see the announcement. For those sets the helper treats null, not an empty set, as
 * unrestricted: a null departments set passes the department check, and a null roles or null users
 * set passes the role and user check, while a non-null empty set matches nobody.
 */
package resto.front.announcements;

import java.util.Objects;
import java.util.Set;

import org.jetbrains.annotations.Nullable;

import resto.chain.corporation.DepartmentEntity;
import resto.db.DataClassEntityField;
import resto.db.DefaultBool;
import resto.db.DefaultNull;
import resto.db.DefaultNumber;
import resto.front.Role;
import resto.front.User;

@DataClassEntityField
public class AnnouncementProperties {

    /**
     * Both the annotation and the initializer give 50, so a new instance and a stored row without
     * a value agree.
     */
    @DefaultNumber(50)
    protected int priority = 50;

    @DefaultBool(true)
    protected boolean replicatable;

    /**
     * Compared against the showInFront selector in AnnouncementHelper.filterAnnouncements; the
     * front service asks for true.
     */
    @DefaultBool(false)
    protected boolean visibleInFront;

    /**
     * Compared against the showInOffice selector; the office service asks for true.
     */
    @DefaultBool(false)
    protected boolean visibleInOffice;

    @DefaultBool(true)
    protected boolean dateVisible = true;

    /**
     * Set of departments within the scope of which an announcement can be seen
     * <p/>
     * Empty property means "seen by everyone"
     */
    @DefaultNull
    @Nullable
    protected Set<DepartmentEntity> departments;

    /**
     * Set of roles which restricts users permitted to see the announcement
     * <p/>
     * Empty property means "seen by everyone"
     */
    @DefaultNull
    @Nullable
    protected Set<Role> roles;

    /**
     * Set of users permitted to see the announcement
     * <p/>
     * Empty property means "seen by everyone"
     */
    @DefaultNull
    @Nullable
    protected Set<User> users;


    /**
     * Protected, so instances come from subclasses, the same package or the persistence layer
     * rather than from arbitrary callers.
     */
    protected AnnouncementProperties() {
    }

    public int getPriority() {
        return priority;
    }

    public void setPriority(int priority) {
        this.priority = priority;
    }

    public boolean isReplicatable() {
        return replicatable;
    }

    public void setReplicatable(boolean replicatable) {
        this.replicatable = replicatable;
    }

    public boolean isVisibleInFront() {
        return visibleInFront;
    }

    public void setVisibleInFront(boolean visibleInFront) {
        this.visibleInFront = visibleInFront;
    }

    public boolean isVisibleInOffice() {
        return visibleInOffice;
    }

    public void setVisibleInOffice(boolean visibleInOffice) {
        this.visibleInOffice = visibleInOffice;
    }

    public boolean isDateVisible() {
        return dateVisible;
    }

    public void setDateVisible(boolean dateVisible) {
        this.dateVisible = dateVisible;
    }

    @Nullable
    public Set<DepartmentEntity> getDepartments() {
        return departments;
    }

    public void setDepartments(@Nullable Set<DepartmentEntity> departments) {
        this.departments = departments;
    }

    @Nullable
    public Set<Role> getRoles() {
        return roles;
    }

    public void setRoles(@Nullable Set<Role> roles) {
        this.roles = roles;
    }

    @Nullable
    public Set<User> getUsers() {
        return users;
    }

    public void setUsers(@Nullable Set<User> users) {
        this.users = users;
    }

    /**
     * Compares all eight fields by value; the sets are compared with Set.equals, so two properties
     * with the same members are equal even when the set objects differ.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        AnnouncementProperties that = (AnnouncementProperties) o;
        return Objects.equals(priority, that.priority) &&
                Objects.equals(replicatable, that.replicatable) &&
                Objects.equals(visibleInFront, that.visibleInFront) &&
                Objects.equals(visibleInOffice, that.visibleInOffice) &&
                Objects.equals(dateVisible, that.dateVisible) &&
                Objects.equals(departments, that.departments) &&
                Objects.equals(roles, that.roles) &&
                Objects.equals(users, that.users);
    }

    /**
     * Hashes the same eight fields that equals compares, which keeps the two methods consistent.
     */
    @Override
    public int hashCode() {
        return Objects.hash(priority, replicatable, visibleInFront, visibleInOffice, dateVisible, departments, roles, users);
    }

    /**
     * Flags print as one letter each, upper case when true: priority 50, not replicatable, front,
     * not office, date shown gives "priority=50, flags={rFoD}". Sets print as their size, or "all"
     * when null.
     */
    @Override
    public String toString() {
        return String.format(
                "AnnouncementProperties{priority=%d, " +
                        "flags={%s%s%s%s}, " +
                        "departments=%s, roles=%s, users=%s}",
                priority,
                replicatable ? "R" : "r", visibleInFront ? "F" : "f", visibleInOffice ? "O" : "o", dateVisible ? "D" : "d",
                departments == null ? "all" : departments.size(),
                roles == null ? "all" : roles.size(),
                users == null ? "all" : users.size()
        );
    }
}
