/*
 * Stores a user together with a from–to date range; the constructor keeps copies of the given
 * dates, and getDateInterval wraps the stored dates in a new DateInterval on each call.
 */
package resto.utils;

import java.util.Date;

import resto.db.DataClass;
import resto.front.User;

@DataClass
public class UserInterval {
    private Date dateTo;
    private Date dateFrom;
    private User user;

    @SuppressWarnings("UnusedDeclaration")
    protected UserInterval() {
    }

    public UserInterval(Date from, Date to, User user) {
        dateFrom = DateUtils.copyDate(from);
        dateTo = DateUtils.copyDate(to);
        this.user = user;
    }

    /**
     * Returns the stored Date itself, so changes made by the caller alter this interval.
     */
    public Date getDateTo() {
        return dateTo;
    }

    public Date getDateFrom() {
        return dateFrom;
    }

    public DateInterval getDateInterval() {
        return new DateInterval(dateFrom, dateTo);
    }

    public User getUser() {
        return user;
    }
}
