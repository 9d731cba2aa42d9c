/*
 * Parsed reply to a guest inquiry. HoistDriver reads the inherited success flag and error texts,
 * and the guest name from getName().
 */
package resto.front.card_processing.hoist;

import java.util.Date;

import resto.db.DataClass;

@DataClass
public class HoistInquiryResult extends HoistResultBase{

    private Date timestamp;
    private String terminalID;
    private String name;

    protected HoistInquiryResult() {
    }

    public Date getTimestamp() {
        return timestamp;
    }

    public String getTerminalID() {
        return terminalID;
    }

    public String getName() {
        return name;
    }
}
