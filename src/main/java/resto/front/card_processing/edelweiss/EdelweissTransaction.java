/*
 * Plain data carrier for one Edelweiss operation: the card, the terminal id, the sum and the
 * operation time. Values are set only through the constructor and are read back through getters;
 * there are no setters.
 */
package resto.front.card_processing.edelweiss;

import java.math.BigDecimal;
import java.util.Date;

import resto.db.DataClass;
import resto.utils.DateUtils;

@DataClass
public class EdelweissTransaction
{
    private EdelweissCard edelweissCard;
    private String terminalID;
    private BigDecimal sum;
    private Date edelweissOperationTime;

    /**
     * Leaves every field null.
     */
    public EdelweissTransaction()
    {

    }

    public EdelweissTransaction(String terminalID, 
            Date edelweissOperationTime,
            EdelweissCard edelweissCard, 
            BigDecimal sum)
    {
        this.terminalID = terminalID;
        // Stores the value from DateUtils.copyDate rather than the caller's Date reference.
        this.edelweissOperationTime = DateUtils.copyDate( edelweissOperationTime );
        this.edelweissCard = edelweissCard;
        this.sum = sum;
    }

    public EdelweissCard getEdelweissCard()
    {
        return edelweissCard;
    }
    
    public BigDecimal getSum()
    {
        return sum;
    }
    
    public Date getEdelweissOperationTime()
    {
        return edelweissOperationTime;
    }
}
