/*
 * Represents a payroll document that has no line items and covers one department over a date
 * interval from dateFrom to dateTo, which acts as a time-table item keyed by that department.
 * dateIncoming is kept equal to dateTo: the constructor, setDateIncoming and onBeforeUserSave all
 * route through setDateToInternal, and validate reports any mismatch. Records for document lists
 * are built from the header alone or from payroll items fetched by document id. On user save,
 * deleting is refused while accounting transactions reference the document, and restoring or
 * creating is refused when another live payroll of the same department overlaps its interval.
 */
package resto.back.employees.payroll;

import com.google.common.base.Joiner;
import com.google.common.collect.Ordering;
import com.google.common.collect.Sets;

import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.SortedSet;
import java.util.stream.Collectors;

import javax.persistence.Entity;

import org.hibernate.annotations.AccessType;
import org.hibernate.annotations.Type;
import org.hibernate.validator.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.DisplayableException;
import resto.back.accounting.AccountingTransaction;
import resto.back.accounting.dao.TransactionsDao;
import resto.back.documents.AbstractDocument;
import resto.back.documents.DocumentItem;
import resto.back.documents.DocumentStatus;
import resto.back.documents.DocumentType;
import resto.back.timetable.KeyedTimeTableItem;
import resto.back.timetable.TimeTable;
import resto.back.timetable.TimeTableItem;
import resto.chain.corporation.DepartmentEntity;
import resto.chain.corporation.DepartmentableEntity;
import resto.core.RestoServiceLocator;
import resto.db.ConstructorWithoutArgs;
import resto.db.Guid;
import resto.db.RootCachedEntity;
import resto.db.hibernate.Property;
import resto.localization.generated.RestoServerErrors;
import resto.rpc.UsesDB;
import resto.utils.DateInterval;
import resto.utils.DateUtils;
import resto.validate.ValidationInfo;

@Entity
@RootCachedEntity(loader = TimeTable.KeyedTimeTableItemLoader.class)
@AccessType("field")
public class Payroll extends AbstractDocument<DocumentItem.None> implements KeyedTimeTableItem<DepartmentEntity>, DepartmentableEntity {
    /**
     * Property handle whose name matches the department field.
     */
    public static final Property<DepartmentEntity> DEPARTMENT = new Property<DepartmentEntity>("department");

    @NotNull
    @org.jetbrains.annotations.NotNull
    private Date dateFrom;
    @NotNull
    @org.jetbrains.annotations.NotNull
    private Date dateTo;
    @Type(type = "resto.db.hibernate.type.ReferenceEntityType")
    @NotNull
    @org.jetbrains.annotations.NotNull
    private DepartmentEntity department;

    /**
     * No-arg constructor required for JPA entities; the fields stay null until they are filled in,
     * despite their not-null annotations.
     */
    @ConstructorWithoutArgs(publicInSharp = true)
    protected Payroll() {
        this.dateFrom = null;
        this.dateTo = null;
        this.department = null;
    }

    public Payroll(@org.jetbrains.annotations.NotNull Guid id,
                   @org.jetbrains.annotations.NotNull String documentNumber,
                   @org.jetbrains.annotations.NotNull Date dateIncoming,
                   @org.jetbrains.annotations.NotNull Date dateTo,
                   @org.jetbrains.annotations.NotNull DepartmentEntity department) {
        super(id, documentNumber, dateIncoming);
        this.dateFrom = DateUtils.copyDateNotNull(dateIncoming);
        // Placeholder so that setDateToInternal sees a change for any dateTo other than MAX_DATE
        // and overwrites dateIncoming with dateTo; the date passed as dateIncoming then survives
        // only as dateFrom.
        this.dateTo = DateUtils.MAX_DATE;
        setDateToInternal(dateTo);
        this.department = department;
    }

    @Override
    public DocumentType getType() {
        return DocumentType.PAYROLL;
    }

    @org.jetbrains.annotations.NotNull
    @Override
    public List<DocumentItem.None> getItems() {
        return Collections.emptyList();
    }

    @Nullable
    @Override
    protected List<DocumentItem.None> getModifiableItems() {
        // Null together with the empty getItems list and the throwing addItem means this document
        // never holds items.
        return null;
    }

    public void addItem(@org.jetbrains.annotations.NotNull DocumentItem.None item) {
        throw new UnsupportedOperationException();
    }

    @Override
    public DepartmentEntity getKey() {
        // The department is the key under which this item is grouped in the time table.
        return getDepartment();
    }

    @org.jetbrains.annotations.NotNull
    @Override
    public Date getDateFrom() {
        return dateFrom;
    }

    @Override
    public void setDateFrom(@org.jetbrains.annotations.NotNull Date dateFrom) {
        updating();
        this.dateFrom = DateUtils.copyDateNotNull(dateFrom);
        update();
    }

    @org.jetbrains.annotations.NotNull
    @Override
    public Date getDateTo() {
        return dateTo;
    }

    @Override
    public void setDateTo(@org.jetbrains.annotations.NotNull Date newDateTo) {
        setDateToInternal(newDateTo);
    }

    /**
     * Does nothing when the date is unchanged, so repeated calls with an equal date make no
     * updating/update pair; after the assignment below both fields reference the same Date
     * instance.
     */
    private void setDateToInternal(@org.jetbrains.annotations.NotNull Date newDateTo) {
        if (!DateUtils.areEqual(this.dateTo, newDateTo)) {
            updating();
            this.dateTo = DateUtils.copyDateNotNull(newDateTo);
            this.dateIncoming = this.dateTo;    // Мы держим Incoming и To в синхронности.
            update();
        }
    }

    @Override
    public void extendDateTo(@org.jetbrains.annotations.NotNull Date newDateTo) {
        // Clamps the new end to getDateToLimit; since that limit is MAX_DATE, any later date is
        // cut to MAX_DATE and earlier dates pass unchanged.
        setDateTo(Ordering.<Date>natural().min(getDateToLimit(), newDateTo));
    }

    @org.jetbrains.annotations.NotNull
    @Override
    public Date getDateToLimit() {
        return DateUtils.MAX_DATE;
    }

    @Override
    public void setDateIncoming(@org.jetbrains.annotations.NotNull Date newDateIncoming) {
        // Redirected so that dateIncoming is only ever changed together with dateTo.
        setDateTo(newDateIncoming);
    }

    @org.jetbrains.annotations.NotNull
    @Override
    public DepartmentEntity getDepartment() {
        return department;
    }

    @Override
    public void setDepartment(@org.jetbrains.annotations.NotNull DepartmentEntity department) {
        updating();
        this.department = department;
        update();
    }

    @org.jetbrains.annotations.NotNull
    @Override
    public DateInterval getDateInterval() {
        return new DateInterval(dateFrom, dateTo);
    }

    @Override
    public Set<DepartmentEntity> getDepartments() {
        return Collections.singleton(department);
    }

    @Override
    public void onBeforeUserSave(AbstractDocument oldDocument, DocumentStatus newStatus) {
        // Re-syncs dateTo from dateIncoming before the base save logic runs, in case dateIncoming
        // was set without going through setDateIncoming; when both are already equal this is a
        // no-op.
        setDateTo(this.dateIncoming);
        super.onBeforeUserSave(oldDocument, newStatus);
    }

    @Override
    public void validate(@org.jetbrains.annotations.NotNull ValidationInfo info) {
        TimeTableItem.validateDates(this, info);    // Валидация dateFrom и dateTo
        // dateTo and dateIncoming must stay equal; a mismatch becomes a validation error, not an
        // exception.
        if (!DateUtils.areEqual(dateTo, dateIncoming)) {
            info.error("Field dateTo must be equal to dateIncoming");
        }
    }

    public PayrollDocumentListRecord createBriefRecord() {
        PayrollDocumentListRecord record = new PayrollDocumentListRecord();
        record.copyFrom(super.createRecord());
        record.setDepartment(getDepartment());
        record.setDateInterval(getDateInterval());
        record.setDeleted(getStatus() == DocumentStatus.DELETED);
        // A payroll record counts as processed exactly when it is not deleted.
        record.setProcessed(!record.isDeleted());
        return record;
    }

    @UsesDB
    @Override
    public PayrollDocumentListRecord createRecord() {
        // Fetches this document's payroll items through PayrollService, which hits the database.
        return createRecord(PayrollService.getPayrollItems(getId()));
    }

    protected PayrollDocumentListRecord createRecord(List<PayrollItem> items) {
        PayrollDocumentListRecord record = createBriefRecord();
        // A sorted set orders names and merges duplicates: items for Ann, Bob and Ann give the
        // summary "Ann, Bob"; with no items the summary is empty.
        SortedSet<String> employees = Sets.newTreeSet();
        for (PayrollItem item : items) {
            record.add(item);
            employees.add(item.getEmployee().getName());
        }
        record.setDocumentSummary(Joiner.on(", ").join(employees));

        return record;
    }

    @Override
    public void setStatus(DocumentStatus status) {
        // NEW is stored as PROCESSED, so this setter never leaves a payroll in NEW status.
        super.setStatus(status == DocumentStatus.NEW ? DocumentStatus.PROCESSED : status);
    }

    @Override
    public void validateOnUserSave(DocumentStatus newStatus) {
        super.validateOnUserSave(newStatus);
        // зависимыые документы
        if (newStatus == DocumentStatus.DELETED) {
            Collection<AccountingTransaction> payTransactions = RestoServiceLocator.get(TransactionsDao.class).getByDocument(this);
            if (!payTransactions.isEmpty()) {
                throw DisplayableException.error(RestoServerErrors.Document_payroll_deletion_denied_with_linked_transactions);
            }
        } else if (getStatus() == DocumentStatus.DELETED) {
            if (hasIntersectIntervals()) {
                throw DisplayableException.error(RestoServerErrors.Document_payroll_restore_denied_with_date_interval_intersection);
            }
        } else if (newStatus == DocumentStatus.NEW) {
            if (hasIntersectIntervals()) {
                throw DisplayableException.error(RestoServerErrors.Document_payroll_new_denied_with_date_interval_intersection);
            }
        }
    }

    /**
     * Compares against every brief payroll record of the same department, skipping this document
     * itself and deleted ones. For example, an existing live record covering the first to the
     * fifteenth of a month intersects this document's interval from the tenth to the twentieth, so
     * this returns true.
     */
    private boolean hasIntersectIntervals() {
        List<PayrollDocumentListRecord> payrolls = PayrollService.getBriefPayrollList().stream()
                .filter(d -> d.getDepartment().equals(getDepartment()))
                .collect(Collectors.toList());
        for (PayrollDocumentListRecord payrollRecord : payrolls) {
            if (!Objects.equals(payrollRecord.getDocumentID(), getId()) &&
                    !payrollRecord.isDeleted() &&
                    payrollRecord.getDateInterval().isIntersects(getDateInterval())) {
                return true;
            }
        }

        return false;
    }
}
