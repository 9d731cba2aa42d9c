/*
 * Records an incomplete recalculation: the user, the date, the cash rest that was entered and the
 * cash rest value.
 */
package resto.front;

import java.math.BigDecimal;
import java.util.Date;

import resto.db.DataClass;
import resto.utils.DateUtils;

@DataClass
public class UncompleteRecalculateInfo {

    private User user;
    private Date date;
    private BigDecimal enteredCashRest;
    private BigDecimal cashRest;

    /**
     * Used by the no-arg construction path; every field stays null.
     */
    protected UncompleteRecalculateInfo() {
    }

    public UncompleteRecalculateInfo(User user, Date date, BigDecimal enteredCashRest, BigDecimal cashRest) {
        this.user = user;
        // The date goes through DateUtils.copyDate rather than being stored directly.
        this.date = DateUtils.copyDate(date);
        this.enteredCashRest = enteredCashRest;
        this.cashRest = cashRest;
    }

    public User getUser() {
        return user;
    }

    public Date getDate() {
        // Returns the stored field itself.
        return date;
    }

    public BigDecimal getEnteredCashRest() {
        return enteredCashRest;
    }

    public BigDecimal getCashRest() {
        return cashRest;
    }
}
