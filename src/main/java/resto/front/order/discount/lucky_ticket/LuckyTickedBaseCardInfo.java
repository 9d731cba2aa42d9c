/*
 * Holds Lucky Ticket card data as a data class: card number and secret, discount percent, bonus
 * and discount sums, client text and a list of point rules. Each value has a plain getter and
 * setter with no checks.
 */
package resto.front.order.discount.lucky_ticket;

import java.math.BigDecimal;
import java.util.List;

import resto.db.DataClass;
import resto.db.DefaultNull;
import resto.db.DefaultNumber;
import resto.db.DefaultString;

/**
 * Every field except pointRules is package-private, so code in this package can read and write it
 * without the setters.
 */
@DataClass
public class LuckyTickedBaseCardInfo {
    @DefaultNumber(0)
    BigDecimal discountPercent;

    @DefaultString("")
    String cardNumber;

    @DefaultString("")
    String cardSecret;

    @DefaultNumber(0)
    BigDecimal bonusSum;

    @DefaultNumber(0)
    BigDecimal discountSum;

    @DefaultString("")
    String clientInfo;

    /**
     * pointRules is the only field that defaults to null, so getPointRules can return null and
     * callers must check for it.
     */
    @DefaultNull
    private List<LuckyTicketPointRule> pointRules;

    public String getCardNumber() {
        return cardNumber;
    }

    public void setCardNumber(String cardNumber) {
        this.cardNumber = cardNumber;
    }

    public String getCardSecret() {
        return cardSecret;
    }

    public void setCardSecret(String cardSecret) {
        this.cardSecret = cardSecret;
    }

    public BigDecimal getDiscountPercent() {
        return discountPercent;
    }

    public void setDiscountPercent(BigDecimal discountPercent) {
        this.discountPercent = discountPercent;
    }

    public BigDecimal getBonusSum() {
        return bonusSum;
    }

    public void setBonusSum(BigDecimal bonusSum) {
        this.bonusSum = bonusSum;
    }

    public BigDecimal getDiscountSum() {
        return discountSum;
    }

    public void setDiscountSum(BigDecimal discountSum) {
        this.discountSum = discountSum;
    }

    public String getClientInfo() {
        return clientInfo;
    }

    public void setClientInfo(String clientInfo) {
        this.clientInfo = clientInfo;
    }

    public List<LuckyTicketPointRule> getPointRules() {
        return pointRules;
    }

    /**
     * Keeps the caller's list reference, so later changes to that list show through getPointRules.
     */
    public void setPointRules(List<LuckyTicketPointRule> pointRules) {
        this.pointRules = pointRules;
    }

}
