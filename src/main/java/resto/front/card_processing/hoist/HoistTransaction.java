/*
 * Holds one operation's terminal ID, operation time, card and sum. The four-argument constructor
 * sets them, and the getters read them back. The no-argument constructor leaves every field null,
 * so getters on such an object return null until something fills the fields.
 */
package resto.front.card_processing.hoist;

import java.math.BigDecimal;
import java.util.Date;

import resto.db.DataClass;
import resto.utils.DateUtils;

@DataClass
public class HoistTransaction {

    public HoistTransaction() {
    }

    public HoistTransaction(String terminalID, Date hoistOperationTime, HoistCard hoistCard, BigDecimal sum){
        this.terminalID = terminalID;
        // The time is passed through DateUtils.copyDate, and only that result is stored and later
        // returned by getHoistOperationTime.
        this.hoistOperationTime = DateUtils.copyDate(hoistOperationTime);
        this.hoistCard = hoistCard;
        this.sum = sum;
    }

    private HoistCard hoistCard;

    private String terminalID;
    private BigDecimal sum;
    private Date hoistOperationTime;

    public HoistCard getHoistCard() {
        return hoistCard;
    }

    public BigDecimal getSum() {
        return sum;
    }

    public Date getHoistOperationTime() {
        return hoistOperationTime;
    }
}
