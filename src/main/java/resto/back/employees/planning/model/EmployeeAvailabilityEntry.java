/*
 * Persistent, cached record of one employee's availability or unavailability over a
 * dateFrom..dateTo span, with an approval status and the operation info of its creation, approval,
 * deletion and last change. Entries are loaded through DateToLoader, and the FUNCTION_ accessors
 * feed in-memory indexes such as the dateTo views in LoadedAvailabilityEntries. Every mutator
 * brackets its assignment between updating() and update(), a pattern any new setter should follow.
 */
package resto.back.employees.planning.model;

import com.google.common.base.Function;

import java.util.Date;

import javax.persistence.Column;
import javax.persistence.Embedded;
import javax.persistence.Entity;
import javax.persistence.Inheritance;

import org.hibernate.annotations.AccessType;
import org.hibernate.annotations.Type;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.caller.OperationInfo;
import resto.caller.TerminalSessionImpl;
import resto.db.CachedEntity;
import resto.db.ConstructorWithoutArgs;
import resto.db.Guid;
import resto.db.RootCachedEntity;
import resto.db.hibernate.ComparableProperty;
import resto.db.hibernate.Property;
import resto.db.loaders.TimestampedEntityLoader;
import resto.front.User;
import resto.utils.DateUtils;

@Entity
@AccessType("field")
@RootCachedEntity(loader = EmployeeAvailabilityEntry.DateToLoader.class)
@Inheritance
public class EmployeeAvailabilityEntry extends CachedEntity {
    /**
     * No-argument constructor marked with ConstructorWithoutArgs; unlike the main constructor it
     * sets no fields, so the not-null fields stay null until populated.
     */
    @ConstructorWithoutArgs(publicInSharp = true)
    protected EmployeeAvailabilityEntry() { }

    /**
     * Creates an entry already APPROVED, stamped with the current terminal session's operation
     * info as both created and approved info; modified and deleted info stay null.
     */
    public EmployeeAvailabilityEntry(
        @NotNull Guid id, @NotNull Date dateFrom, @NotNull Date dateTo, @NotNull User employee, boolean available) {
        super(id);
        // Dates go through DateUtils.copyDate on the way in, both here and in the setters, while
        // the getters return the stored instance.
        this.dateFrom = DateUtils.copyDate(dateFrom);
        this.dateTo = DateUtils.copyDate(dateTo);
        this.employee = employee;
        this.available = available;
        this.status = EmployeeAvailabilityEntryStatus.APPROVED;

        createdInfo = TerminalSessionImpl.getOperationInfo();
        approvedInfo = createdInfo;
        // Initial priority is the getTime() value of the creating operation's date, so it follows
        // creation time unless setPriority overrides it.
        priority = createdInfo.getDate().getTime();
    }

    public int getItemsCount() {
        return 0;
    }

    public @NotNull Date getDateFrom() {
        return dateFrom;
    }

    public void setDateFrom(@NotNull Date dateFrom) {
        updating(); this.dateFrom = DateUtils.copyDate(dateFrom); update();
    }

    public @NotNull Date getDateTo() {
        return dateTo;
    }

    public void setDateTo(@NotNull Date dateTo) {
        updating(); this.dateTo = DateUtils.copyDate(dateTo); update();
    }

    public @NotNull User getEmployee() {
        return employee;
    }

    public void setEmployee(@NotNull User employee) {
        updating(); this.employee = employee; update();
    }

    public boolean isAvailable() {
        return available;
    }

    public void setAvailable(boolean available) {
        updating(); this.available = available; update();
    }

    public @NotNull EmployeeAvailabilityEntryStatus getStatus() {
        return status;
    }

    public void setStatus(@NotNull EmployeeAvailabilityEntryStatus status) {
        updating(); this.status = status; update();
    }

    public long getPriority() {
        return priority;
    }

    public void setPriority(long priority) {
        updating(); this.priority = priority; update();
    }

    /**
     * Changes status and records the operation: every status sets modifiedInfo, APPROVED also sets
     * approvedInfo and DELETED also sets deletedInfo; the other info fields keep their values, so
     * deleting an approved entry keeps its approvedInfo.
     */
    public void updateStatusWithOperationInfo(
        @NotNull EmployeeAvailabilityEntryStatus newStatus, @NotNull OperationInfo operationInfo) {
        updating();
        status = newStatus;
        switch (newStatus) {
            case NEW:
                modifiedInfo = operationInfo;
                break;
            case APPROVED:
                approvedInfo = operationInfo;
                modifiedInfo = operationInfo;
                break;
            case DELETED:
                deletedInfo = operationInfo;
                modifiedInfo = operationInfo;
                break;
            default:
                // A status constant added to the enum without a case here ends in this exception.
                throw new EnumConstantNotPresentException(EmployeeAvailabilityEntryStatus.class, newStatus.name());
        }
        update();
    }

    public @NotNull OperationInfo getCreatedInfo() {
        return createdInfo;
    }

    public void setCreatedInfo(@NotNull OperationInfo createdInfo) {
        updating(); this.createdInfo = createdInfo; update();
    }

    public @Nullable OperationInfo getApprovedInfo() {
        return approvedInfo;
    }

    public void setApprovedInfo(@Nullable OperationInfo approvedInfo) {
        updating(); this.approvedInfo = approvedInfo; update();
    }

    public @Nullable OperationInfo getDeletedInfo() {
        return deletedInfo;
    }

    public void setDeletedInfo(@Nullable OperationInfo deletedInfo) {
        updating(); this.deletedInfo = deletedInfo; update();
    }

    public @Nullable OperationInfo getModifiedInfo() {
        return modifiedInfo;
    }

    public void setModifiedInfo(@Nullable OperationInfo modifiedInfo) {
        updating(); this.modifiedInfo = modifiedInfo; update();
    }

    @Override
    protected String toStringOverride() {
        return String.format(
            "%s {%s..%s, available=%s, employee=%s}",
            super.toStringOverride(), dateFrom, dateTo, available, employee);
    }

    /**
     * Property handles named after the mapped fields, used to build Hibernate criteria; DATE_TO is
     * also handed to the loader.
     */
    public static final ComparableProperty<Date> DATE_FROM = new ComparableProperty<>("dateFrom");
    public static final ComparableProperty<Date> DATE_TO = new ComparableProperty<>("dateTo");
    public static final Property<User> EMPLOYEE = new Property<>("employee");

    /**
     * These functions read the fields directly rather than through getters; the indexes and the
     * loader use them as key extractors.
     */
    public static final Function<EmployeeAvailabilityEntry, Date> FUNCTION_DATE_FROM = i -> i.dateFrom;
    public static final Function<EmployeeAvailabilityEntry, Date> FUNCTION_DATE_TO = i -> i.dateTo;
    public static final Function<EmployeeAvailabilityEntry, User> FUNCTION_EMPLOYEE = i -> i.employee;

    @Column(name = "dateFrom")
    @org.hibernate.validator.NotNull
    @NotNull
    private Date dateFrom;

    @Column(name = "dateTo")
    @org.hibernate.validator.NotNull
    @NotNull
    private Date dateTo;

    @Type(type = "resto.db.hibernate.type.ReferenceEntityType")
    @org.hibernate.validator.NotNull
    @NotNull
    private User employee;

    private boolean available;

    @org.hibernate.validator.NotNull
    @NotNull
    private EmployeeAvailabilityEntryStatus status;

    private long priority;

    @Embedded
    @org.hibernate.validator.NotNull
    @NotNull
    private OperationInfo createdInfo;

    /**
     * Nullable info fields, filled by updateStatusWithOperationInfo or their setters; approvedInfo
     * is also set at construction.
     */
    @Embedded
    @Nullable
    private OperationInfo approvedInfo;

    @Embedded
    @Nullable
    private OperationInfo deletedInfo;

    @Embedded
    @Nullable
    private OperationInfo modifiedInfo;

    /**
     * Loader named on the class annotation; it is built on the dateTo property and its accessor
     * function, with both boolean flags passed as false.
     */
    public static class DateToLoader extends TimestampedEntityLoader<EmployeeAvailabilityEntry> {
        public DateToLoader() {
            super(EmployeeAvailabilityEntry.class, DATE_TO, FUNCTION_DATE_TO, false, false);
        }
    }
}
