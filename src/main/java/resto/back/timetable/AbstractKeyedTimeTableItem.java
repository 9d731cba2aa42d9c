/*
 * Base for keyed timetable entries. Each entry holds a validity interval from dateFrom to dateTo
 * plus created and modified audit info. Dates are copied on the way in. Every setter brackets its
 * change with updating() and update(). extendDateTo never moves the end past getDateToLimit, and
 * date criteria include the start but not the end.
 */
package resto.back.timetable;

import com.google.common.base.Function;
import com.google.common.collect.Ordering;

import java.util.Date;

import javax.persistence.AttributeOverride;
import javax.persistence.AttributeOverrides;
import javax.persistence.Column;
import javax.persistence.Embedded;
import javax.persistence.MappedSuperclass;

import org.hibernate.annotations.AccessType;
import org.jetbrains.annotations.NotNull;

import resto.caller.OperationInfo;
import resto.caller.TerminalSessionImpl;
import resto.db.CachedEntity;
import resto.db.DefaultNull;
import resto.db.Guid;
import resto.index.IntervalCriteria;
import resto.utils.DateInterval;
import resto.utils.DateUtils;
import resto.validate.ValidationInfo;

@MappedSuperclass
@AccessType("field")
public abstract class AbstractKeyedTimeTableItem<Key> extends CachedEntity implements KeyedTimeTableItem<Key> {

    /**
     * Start of validity, copied from the applying date when the entry is created.
     */
    private Date dateFrom;

    /**
     * End of validity; it stays null until setDateTo or extendDateTo sets it.
     */
    private Date dateTo;

    /**
     * Embedded audit record mapped to the dateCreated and userCreated columns.
     */
    @Embedded
    @AttributeOverrides({@AttributeOverride(name = "date", column = @Column(name = "dateCreated")),
            @AttributeOverride(name = "user", column = @Column(name = "userCreated"))})
    @DefaultNull
    private OperationInfo createdInfo;

    /**
     * Same embedding as createdInfo, but mapped to the dateModified and userModified columns.
     */
    @Embedded
    @AttributeOverrides({@AttributeOverride(name = "date", column = @Column(name = "dateModified")),
            @AttributeOverride(name = "user", column = @Column(name = "userModified"))})
    @DefaultNull
    private OperationInfo modifiedInfo;

    protected AbstractKeyedTimeTableItem() {
    }

    protected AbstractKeyedTimeTableItem(Date applyingDate) {
        this(Guid.next(), applyingDate);
    }

    /**
     * Copies the date so later changes to the caller's Date object do not move this entry. The
     * creation info is taken from the current terminal session.
     */
    protected AbstractKeyedTimeTableItem(Guid id, @NotNull Date applyingDate) {
        super(id);
        this.dateFrom = DateUtils.copyDate(applyingDate);
        this.createdInfo = TerminalSessionImpl.getOperationInfo();
    }

    @Override
    public void setDateFrom(@NotNull Date dateFrom) {
        // The assignment must stay between updating() and update(), the same pattern every setter
        // here follows.
        updating();

        this.dateFrom = DateUtils.copyDate(dateFrom);

        update();
    }

    @Override
    public void setDateTo(@NotNull Date dateTo) {
        updating();

        this.dateTo = DateUtils.copyDate(dateTo);

        update();
    }

    @Override
    public void extendDateTo(@NotNull Date newDateTo) {
        // Takes the earlier of the limit and the requested date. With the default MAX_DATE limit
        // the request passes unchanged; a subclass with a lower limit gets requests beyond it
        // clipped to that limit.
        setDateTo(Ordering.natural().min(getDateToLimit(), newDateTo));
    }

    @Override
    public Date getDateFrom() {
        return this.dateFrom;
    }

    @Override
    public Date getDateTo() {
        return dateTo;
    }

    @Override
    @NotNull
    public Date getDateToLimit() {
        return DateUtils.MAX_DATE;
    }

    @Override
    @NotNull
    public DateInterval getDateInterval() {
        return new DateInterval(dateFrom, dateTo);
    }

    @SuppressWarnings("unchecked")
    public IntervalCriteria<Date> getDateCriteria() {
        // Lower-inclusive: an entry from day A to day B matches at A but not at B, so adjacent
        // entries never both match the boundary day.
        return IntervalCriteria.betweenIncludingLower(dateFrom, dateTo);
    }

    @Override
    public OperationInfo getCreatedInfo() {
        return createdInfo;
    }

    @Override
    public void setCreatedInfo(OperationInfo createdInfo) {
        updating();

        this.createdInfo = createdInfo;

        update();
    }

    @Override
    public OperationInfo getModifiedInfo() {
        return modifiedInfo;
    }

    @Override
    public void setModifiedInfo(OperationInfo modifiedInfo) {
        updating();

        this.modifiedInfo = modifiedInfo;

        update();
    }

    @Override
    public abstract Key getKey();

    /**
     * Reuses the single FUNCTION_KEY instance through a raw cast; the Key type is not checked at
     * runtime.
     */
    @SuppressWarnings("unchecked")
    public static <Key> Function<KeyedTimeTableItem<Key>, Key> getKeyFunction() {
        return (Function<KeyedTimeTableItem<Key>, Key>) (Function) FUNCTION_KEY;
    }

    @Override
    public void validate(@NotNull ValidationInfo info) {
        TimeTableItem.validateDates(this, info);
    }

    @Override
    protected String toStringOverride() {
        // Builds "<base> <key> [<from>, <to>]", leaving a slot empty when its date is null, e.g.
        // "[<from>, ]" before dateTo is set.
        StringBuilder s = new StringBuilder(super.toStringOverride());
        s.append(' ').append(getKey()).append(" [");
        if (getDateFrom() != null) {
            s.append(DateUtils.format(DateUtils.DATETIME_FORMAT, getDateFrom()));
        }
        s.append(", ");
        if (getDateTo() != null) {
            s.append(DateUtils.format(DateUtils.DATETIME_FORMAT, getDateTo()));
        }
        s.append(']');
        return s.toString();
    }

}
