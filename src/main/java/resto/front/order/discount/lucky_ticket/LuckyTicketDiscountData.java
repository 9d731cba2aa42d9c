/*
 * Lucky Ticket data attached to an applied discount: card secret, transaction text and percent.
 * The secret and percent come only from the constructor, and only the transaction can change after
 * creation.
 */
package resto.front.order.discount.lucky_ticket;

import java.math.BigDecimal;

import resto.db.DataClass;
import resto.db.DefaultNumber;
import resto.db.DefaultString;

/**
 * LuckyTicket данные AppliedDiscount'а
 */
@DataClass
public class LuckyTicketDiscountData implements LuckyTicketDiscountInfo {

    /** Секрет карты */
    @DefaultString("")
    private String cardSecret;
    /**
     * Defaults to empty and is replaced through setLuckyTicketTransaction.
     */
    @DefaultString("")
    private String transaction;
    /**
     * Defaults to zero when not set.
     */
    @DefaultNumber(0)
    private BigDecimal percent;

    /** Конструктор для сериализации */
    public LuckyTicketDiscountData() {
    }

    /**
     * Stores the values as given, with no checks.
     */
    public LuckyTicketDiscountData(String cardSecret, String transaction, BigDecimal percent) {
        this.cardSecret = cardSecret;
        this.transaction = transaction;
        this.percent = percent;
    }

    @Override
    public String getCardSecret() {
        return this.cardSecret;
    }

    @Override
    public BigDecimal getPercent() {
        return this.percent;
    }

    @Override
    public void setLuckyTicketTransaction(String transaction) {
        this.transaction = transaction;
    }

    @Override
    public String getLuckyTicketTransaction() {
        return this.transaction;
    }
}
