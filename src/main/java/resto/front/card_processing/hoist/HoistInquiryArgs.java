/*
 * Request body for a guest inquiry, holding the terminal identifier, timestamp and room card.
 * HoistDriver.getCardInfo builds it and callIntegrationService writes it as XML.
 */
package resto.front.card_processing.hoist;

import java.util.Date;

import resto.db.DataClass;
import resto.utils.DateUtils;

@DataClass
public class HoistInquiryArgs {

    /**
     * Declared without an access modifier, unlike the other fields, so classes in this package can
     * read it directly.
     */
    String terminalID;

    private HoistCard hoistCard;

    private Date timestamp;

    protected HoistInquiryArgs() {
    }

    public HoistInquiryArgs(String terminalID, Date timestamp, HoistCard hoistCard) {
        this.terminalID = terminalID;
        this.timestamp = DateUtils.copyDate(timestamp);
        this.hoistCard = hoistCard;
    }

    public String getTerminalID() {
        return terminalID;
    }

    public Date getTimestamp() {
        return timestamp;
    }

    public HoistCard getHoistCard() {
        return hoistCard;
    }
}
