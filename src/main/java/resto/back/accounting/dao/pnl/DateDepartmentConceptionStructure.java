/*
 * Holds the date, department and conception that together key the P&L balance maps; any of the
 * three may be null. equals and hashCode use all three fields and treat nulls safely. The
 * selector's TreeMaps, however, look keys up by PnLAccountingSelectorComparator, not by equals.
 * isConceptionEmpty treats a missing conception and the predefined no-conception entry alike.
 */
package resto.back.accounting.dao.pnl;

import java.util.Date;
import java.util.Objects;

import resto.chain.corporation.DepartmentEntity;
import resto.config.Conception;
import resto.db.DataClass;
import resto.db.PredefinedGuids;
import resto.utils.DateUtils;

/**
 * Структура данных используемая в расчетах ОПиУ по дням, отделам и концепциям,
 * используется в AccountingBalanceSelectorPnL: {@code selectBalanceForDateDepartmentConception(...)}
 */
@DataClass
public class DateDepartmentConceptionStructure {
    private Date date;
    private DepartmentEntity department;
    private Conception conception;

    /**
     * Leaves all three fields null; the public constructor below is used to build keys.
     */
    protected DateDepartmentConceptionStructure() {
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        DateDepartmentConceptionStructure that = (DateDepartmentConceptionStructure) o;

        if (conception != null ? !conception.equals(that.conception) : that.conception != null) return false;
        if (date != null ? !date.equals(that.date) : that.date != null) return false;
        if (department != null ? !department.equals(that.department) : that.department != null) return false;

        return true;
    }

    @Override
    public int hashCode() {
        // Uses the same three fields as equals, with null hashing as 0, so keys that are equal
        // have equal hash codes.
        int result = date != null ? date.hashCode() : 0;
        result = 31 * result + (department != null ? department.hashCode() : 0);
        result = 31 * result + (conception != null ? conception.hashCode() : 0);
        return result;
    }

    public DateDepartmentConceptionStructure(final Date date, final DepartmentEntity department, final Conception conception) {
        this.date = DateUtils.copyDate(date);
        this.department = department;
        this.conception = conception;
    }
    
    public Date getDate() {
        return date;
    }

    public void setDate(Date date) {
        this.date = DateUtils.copyDate(date);
    }

    public DepartmentEntity getDepartment() {
        return department;
    }

    public void setDepartment(DepartmentEntity department) {
        this.department = department;
    }

    public Conception getConception() {
        return conception;
    }

    public void setConception(Conception conception) {
        this.conception = conception;
    }

    /**
     * True both for a null conception and for a conception whose id equals the predefined
     * NO_CONCEPTION id.
     */
    public boolean isConceptionEmpty() {
        return conception == null || Objects.equals(conception.getId(), PredefinedGuids.NO_CONCEPTION.getId());
    }

    @Override
    public String toString() {
        // Prints in the order department, conception, date, which differs from the field order.
        return department + " : " + conception + " : " + date;
    }
}
