/*
 * Orders P&L keys and also carries the projections that choose which key parts the balance query
 * reads. compare walks comparatorOrder and returns the first non-zero result from the date,
 * department or conception comparator. A department or conception step is skipped when its
 * comparator is null, so keys that differ only in that part compare as equal and are merged in the
 * selector's TreeMaps. comparatorOrder must be set before compare is called, and dateComparator
 * must be set as well when DATE is in the order.
 */
package resto.back.accounting.dao.pnl;

import java.util.Comparator;
import java.util.Date;
import java.util.List;

import resto.chain.corporation.DepartmentEntity;
import resto.config.Conception;
import resto.db.hibernate.TypedProjection;

/**
 * Comparator of {@link DateDepartmentConceptionStructure}.
 */
public class PnLAccountingSelectorComparator implements Comparator<DateDepartmentConceptionStructure> {
    /**
     * A null projection means the selector does not query that part and leaves it null in every
     * key.
     */
    private TypedProjection<Date> dateProjection;
    private TypedProjection<DepartmentEntity> departmentProjection;
    private TypedProjection<Conception> conceptionProjection;

    private Comparator<? super Date> dateComparator;
    private Comparator<? super DepartmentEntity> departmentComparator;
    private Comparator<? super Conception> conceptionComparator;

    /**
     * Types missing from this list are not compared at all, whatever comparators are set.
     */
    private List<PnLSelectionType> comparatorOrder;

    public List<PnLSelectionType> getComparatorOrder() {
        return comparatorOrder;
    }

    public void setComparatorOrder(List<PnLSelectionType> comparatorOrder) {
        this.comparatorOrder = comparatorOrder;
    }

    public TypedProjection<Date> getDateProjection() {
        return dateProjection;
    }

    public void setDateProjection(TypedProjection<Date> dateProjection) {
        this.dateProjection = dateProjection;
    }

    public TypedProjection<DepartmentEntity> getDepartmentProjection() {
        return departmentProjection;
    }

    public void setDepartmentProjection(TypedProjection<DepartmentEntity> departmentProjection) {
        this.departmentProjection = departmentProjection;
    }

    public TypedProjection<Conception> getConceptionProjection() {
        return conceptionProjection;
    }

    public void setConceptionProjection(TypedProjection<Conception> conceptionProjection) {
        this.conceptionProjection = conceptionProjection;
    }

    public Comparator<? super Date> getDateComparator() {
        return dateComparator;
    }

    public void setDateComparator(Comparator<? super Date> dateComparator) {
        this.dateComparator = dateComparator;
    }

    public Comparator<? super DepartmentEntity> getDepartmentComparator() {
        return departmentComparator;
    }

    public void setDepartmentComparator(Comparator<? super DepartmentEntity> departmentComparator) {
        this.departmentComparator = departmentComparator;
    }

    public Comparator<? super Conception> getConceptionComparator() {
        return conceptionComparator;
    }

    public void setConceptionComparator(Comparator<? super Conception> conceptionComparator) {
        this.conceptionComparator = conceptionComparator;
    }

    @Override
    public int compare(DateDepartmentConceptionStructure o1, DateDepartmentConceptionStructure o2) {

        // For example, with the order [DEPARTMENT, DATE], keys are ordered by department first
        // and, within the same department, by date.
        for (PnLSelectionType selectionType : comparatorOrder) {

            int result;
            if (PnLSelectionType.DATE == (selectionType)) {
                // There is no null check here, unlike for the other two parts; when no date
                // projection is set, both dates are null and the comparator receives nulls.
                result = dateComparator.compare(o1.getDate(), o2.getDate());

                if (result != 0) {
                    return result;
                }

            } else if (PnLSelectionType.DEPARTMENT == (selectionType)) {

                if (departmentComparator != null) {
                    result = departmentComparator.compare(o1.getDepartment(), o2.getDepartment());

                    if (result != 0) {
                        return result;
                    }
                }

            } else if (PnLSelectionType.CONCEPTION == (selectionType)) {

                if (conceptionComparator != null) {
                    // A null key passes a null conception to the comparator instead of failing on
                    // the getter.
                    result = conceptionComparator.compare(o1 == null ? null : o1.getConception(), o2 == null ? null : o2.getConception());

                    if (result != 0) {
                        return result;
                    }
                }

            }
        }
        // Also returned when comparatorOrder is empty, which makes every key equal and merges all
        // rows into one.
        return 0;
    }

}
