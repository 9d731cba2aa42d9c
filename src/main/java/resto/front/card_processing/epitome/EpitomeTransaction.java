/*
 * Plain data record of one account-number operation: terminal identifier, operation time, card and
 * amount. Unlike EpitomeCardTransaction it is not a persisted entity, and it carries no order id
 * or transaction type.
 */
package resto.front.card_processing.epitome;

import java.math.BigDecimal;
import java.util.Date;

import resto.db.DataClass;
import resto.utils.DateUtils;

@DataClass
public class EpitomeTransaction {

    private EpitomeCard epitomeCard;
    /**
     * Has no getter; only the four-argument constructor sets it.
     */
    private String terminalID;
    private BigDecimal sum;
    private Date epitomeOperationTime;

    /**
     * Public no-argument constructor that leaves every field null.
     */
    public EpitomeTransaction() {
    }

    public EpitomeTransaction(String terminalID, Date epitomeOperationTime, EpitomeCard epitomeCard, BigDecimal sum) {
        this.terminalID = terminalID;
        this.epitomeOperationTime = DateUtils.copyDate(epitomeOperationTime);
        this.epitomeCard = epitomeCard;
        this.sum = sum;
    }

    public EpitomeCard getEpitomeCard() {
        return epitomeCard;
    }

    public BigDecimal getSum() {
        return sum;
    }

    public Date getEpitomeOperationTime() {
        return epitomeOperationTime;
    }
}
