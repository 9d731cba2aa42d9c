/*
 * Plain holder that implements LuckyTicketPaymentItemInfo. The four-argument constructor fills
 * every field, while the no-arg constructor leaves them all null. Only the transaction string can
 * change after construction: setLuckyTicketTransaction writes it and getLuckyTicketTransaction
 * reads it back.
 */
package resto.front.order.discount.lucky_ticket;

import java.math.BigDecimal;

import resto.db.DataClass;
import resto.front.card_processing.MagnetTrackData;

@DataClass
public class LuckyTicketPaymentItemStub implements LuckyTicketPaymentItemInfo {

    private MagnetTrackData trackData;

    private LuckyTicketPaymentMethod method;
    private String luckyTicketTransaction;

    private BigDecimal amount;

    public LuckyTicketPaymentItemStub(MagnetTrackData trackData, LuckyTicketPaymentMethod method, String luckyTicketTransaction, BigDecimal amount) {
        this.trackData = trackData;
        this.method = method;
        this.luckyTicketTransaction = luckyTicketTransaction;
        this.amount = amount;
    }

    public LuckyTicketPaymentItemStub() {}

    @Override
    public MagnetTrackData getTrackData() {
        return trackData;
    }

    @Override
    public LuckyTicketPaymentMethod getMethod() {
        return method;
    }

    @Override
    public BigDecimal getAmount() {
        return amount;
    }

    /**
     * Not part of LuckyTicketPaymentItemInfo, so callers holding only the interface cannot read
     * the transaction back.
     */
    public String getLuckyTicketTransaction() {
        return luckyTicketTransaction;
    }

    @Override
    public void setLuckyTicketTransaction(String luckyTicketTransaction) {
        this.luckyTicketTransaction = luckyTicketTransaction;
    }
}
