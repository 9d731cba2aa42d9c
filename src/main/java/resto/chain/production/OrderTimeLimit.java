/*
 * Embeddable time-of-day plus a count of days, stored with the owning entity's fields. Both dates
 * passed in go through DateUtils.copyDate.
 */
package resto.chain.production;

import java.util.Date;

import javax.persistence.Embeddable;

import org.hibernate.annotations.AccessType;

import resto.db.DataClassEntityField;
import resto.utils.DateUtils;

@DataClassEntityField
@Embeddable
@AccessType("field")
public class OrderTimeLimit {
    private Date time;
    private Integer days;


    protected OrderTimeLimit() {
    }

    public OrderTimeLimit(Date time, Integer days) {
        this.time = DateUtils.copyDate(time);
        this.days = days;
    }

    public Date getTime() {
        return time;
    }

    public void setTime(Date time) {
        // The setter copies as well, so the caller's Date stays separate from the stored value.
        this.time = DateUtils.copyDate(time);
    }

    public Integer getDays() {
        return days;
    }

    public void setDays(Integer days) {
        this.days = days;
    }
}
