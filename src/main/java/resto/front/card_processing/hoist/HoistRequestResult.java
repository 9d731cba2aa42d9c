/*
 * Read-only request result that adds a terminal ID, a timestamp and an amount to the status fields
 * of HoistResultBase; this class has no setters for them.
 */
package resto.front.card_processing.hoist;

import java.math.BigDecimal;
import java.util.Date;

import resto.db.DataClass;

@DataClass
public class HoistRequestResult extends HoistResultBase {

    private String terminalID;
    private Date timestamp;
    private BigDecimal summa;

    protected HoistRequestResult() {
    }

    public String getTerminalID() {
        return terminalID;
    }

    public Date getTimestamp() {
        return timestamp;
    }

    public BigDecimal getSumma() {
        return summa;
    }
}
