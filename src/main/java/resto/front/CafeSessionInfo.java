/*
 * Snapshot of a closed cash session: its id, number, operation day, open and close times, cash
 * register number and manager. createFromEvent fills every field from a CloseSessionEvent by
 * assigning them directly, which bypasses the date setters. The setters pass dates through
 * DateUtils.copyDate, while the getters return the stored Date objects.
 */
package resto.front;

import java.util.Date;

import resto.back.sales.CloseSessionEvent;
import resto.db.DataClass;
import resto.db.Guid;
import resto.utils.DateUtils;

@DataClass
public class CafeSessionInfo{
    private Guid sessionId;

    private int number;

    private Date operationDay;

    private Date openDate;

    private Date closeDate;

    private int cashNumber;

    private User manager;

    /**
     * Reads the session number through event.getSession(), so the event must carry a session. The
     * operation day is the event's own date.
     */
    public static CafeSessionInfo createFromEvent(CloseSessionEvent event) {
        CafeSessionInfo r = new CafeSessionInfo();
        r.sessionId = event.getSessionId();
        r.number = event.getSession().getNumber();
        r.operationDay = event.getDate();
        r.cashNumber = event.getCashRegNumber();
        r.manager = event.getManager();
        r.openDate = event.getOpenDate();
        r.closeDate = event.getCloseDate();
        return r;
    }

    public Guid getSessionId() {
        return sessionId;
    }

    public void setSessionId(Guid sessionId) {
        this.sessionId = sessionId;
    }

    public int getNumber() {
        return number;
    }

    public void setNumber(int number) {
        this.number = number;
    }

    public Date getOperationDay() {
        return operationDay;
    }

    public void setOperationDay(Date operationDay) {
        this.operationDay = DateUtils.copyDate(operationDay);
    }

    public int getCashNumber() {
        return cashNumber;
    }

    public void setCashNumber(int cashNumber) {
        this.cashNumber = cashNumber;
    }

    public User getManager() {
        return manager;
    }

    public void setManager(User manager) {
        this.manager = manager;
    }

    public Date getOpenDate() {
        return openDate;
    }

    public void setOpenDate(Date openDate) {
        this.openDate = DateUtils.copyDate(openDate);
    }

    public Date getCloseDate() {
        return closeDate;
    }

    public void setCloseDate(Date closeDate) {
        this.closeDate = DateUtils.copyDate(closeDate);
    }
}
