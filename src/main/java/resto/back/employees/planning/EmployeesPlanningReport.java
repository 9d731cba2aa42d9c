/*
 * Carries the data of an employee planning view: per-employee availability schedules, availability
 * entries, scheduled items and availability timelines, plus role requirement items grouped by
 * RoleRequirementKey. The timeline values have the SortedMap<Date, Boolean> shape returned by
 * EmployeeAvailabilityHelper.buildAvailabilityTimelineForUser. Fields are final but the maps are
 * not protected: the full constructor stores the caller's maps by reference, and each getter
 * returns the stored map itself, so changes made through a getter or the original map show up in
 * the report.
 */
package resto.back.employees.planning;

import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.SortedMap;

import org.hibernate.validator.NotNull;

import resto.back.employees.EmployeeScheduleItem;
import resto.back.employees.planning.model.EmployeeAvailabilityEntry;
import resto.back.employees.planning.model.EmployeeAvailabilitySchedule;
import resto.back.employees.planning.model.RoleRequirementItem;
import resto.back.employees.planning.model.RoleRequirementKey;
import resto.db.DataClass;
import resto.front.User;

@DataClass
public class EmployeesPlanningReport {
    @NotNull @org.jetbrains.annotations.NotNull private final Map<User, Collection<EmployeeAvailabilitySchedule>> employeeAvailabilitySchedules;
    @NotNull @org.jetbrains.annotations.NotNull private final Map<User, List<EmployeeAvailabilityEntry>> employeeAvailabilityEntries;
    @NotNull @org.jetbrains.annotations.NotNull private final Map<RoleRequirementKey, Collection<RoleRequirementItem>> roleRequirementItems;
    @NotNull @org.jetbrains.annotations.NotNull private final Map<User, Collection<EmployeeScheduleItem>> employeeScheduleItems;
    @NotNull @org.jetbrains.annotations.NotNull private final Map<User, SortedMap<Date, Boolean>> employeesTimeline;
    
    /**
     * Starts with empty, modifiable HashMaps so callers can fill the report through the getters.
     */
    public EmployeesPlanningReport() {
        employeeAvailabilitySchedules = new HashMap<>();
        employeeAvailabilityEntries = new HashMap<>();
        roleRequirementItems = new HashMap<>();
        employeeScheduleItems = new HashMap<>();
        employeesTimeline = new HashMap<>();
    }
    
    /**
     * The maps are adopted as given, with no copying and no runtime null check despite the
     * annotations.
     */
    public EmployeesPlanningReport(
            @org.jetbrains.annotations.NotNull Map<User, Collection<EmployeeAvailabilitySchedule>> employeeAvailabilitySchedules,
            @org.jetbrains.annotations.NotNull Map<User, List<EmployeeAvailabilityEntry>> employeeAvailabilityEntries,
            @org.jetbrains.annotations.NotNull Map<RoleRequirementKey, Collection<RoleRequirementItem>> roleRequirementItems,
            @org.jetbrains.annotations.NotNull Map<User, Collection<EmployeeScheduleItem>> employeeScheduleItems,
            @org.jetbrains.annotations.NotNull Map<User, SortedMap<Date, Boolean>> employeesTimeline) {
        this.employeeAvailabilitySchedules = employeeAvailabilitySchedules;
        this.employeeAvailabilityEntries = employeeAvailabilityEntries;
        this.roleRequirementItems = roleRequirementItems;
        this.employeeScheduleItems = employeeScheduleItems;
        this.employeesTimeline = employeesTimeline;
    }
    
    @org.jetbrains.annotations.NotNull
    public Map<User, Collection<EmployeeAvailabilitySchedule>> getEmployeeAvailabilitySchedules() {
        return employeeAvailabilitySchedules;
    }
    
    @org.jetbrains.annotations.NotNull
    public Map<User, List<EmployeeAvailabilityEntry>> getEmployeeAvailabilityEntries() {
        return employeeAvailabilityEntries;
    }
    
    @org.jetbrains.annotations.NotNull
    public Map<User, SortedMap<Date, Boolean>> getEmployeesTimeline() {
        return employeesTimeline;
    }
    
    @org.jetbrains.annotations.NotNull
    public Map<RoleRequirementKey, Collection<RoleRequirementItem>> getRoleRequirementItems() {
        return roleRequirementItems;
    }
    
    @org.jetbrains.annotations.NotNull
    public Map<User, Collection<EmployeeScheduleItem>> getEmployeeScheduleItems() {
        return employeeScheduleItems;
    }
}
