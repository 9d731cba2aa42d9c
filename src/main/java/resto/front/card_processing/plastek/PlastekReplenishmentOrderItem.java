/*
 * Order line that tops up a Plastek card: its product is the payment system's replenish product,
 * and the card given at construction is used for every operation. Both factories build a
 * PlastekCardTransaction for getSum() at the current time, of type REPLENISHMENT or CANCEL.
 * performTransaction sends payIn to the driver of the current terminal's active group.
 * performCancelTransaction voids the top-up's Plastek id and records the outcome on the cancel
 * transaction.
 */
package resto.front.card_processing.plastek;

import java.util.Date;

import resto.caller.TerminalSessionImpl;
import resto.db.DataClass;
import resto.db.Guid;
import resto.devices.Terminal;
import resto.devices.agent.AgentOkDeviceResult;
import resto.devices.agent.Callback;
import resto.front.card_processing.CardTransactionType;
import resto.front.card_processing.Cheque;
import resto.front.card_processing.PlastekOrderItem;
import resto.front.order.OrderGuest;
import resto.front.payment.PaymentSystem;

@DataClass
public class PlastekReplenishmentOrderItem extends PlastekOrderItem {

    protected PlastekReplenishmentOrderItem() {
    }

    public PlastekReplenishmentOrderItem(Guid guid, PaymentSystem paymentSystem, OrderGuest orderGuest, PlastekCard card) {
        // paymentSystem is dereferenced here to get the replenish product, so a null payment
        // system fails at construction.
        super(guid, paymentSystem, paymentSystem.getReplenishProduct(), orderGuest);
        this.card = card;
    }

    private PlastekCard card;


    @Override
    protected PlastekCardTransaction createTransaction() {
        // The date stamped here is the creation time; PlastekPaymentItemCallback later records the
        // host's operation time on success.
        return new PlastekCardTransaction(Guid.next(), null,
                getPaymentSystem(), CardTransactionType.REPLENISHMENT,
                new Date(), getSum(),
                card);
    }

    /**
     * The terminal is charged getSum(), the same amount the transaction records. No NDS processor
     * is attached to this call.
     */
    @Override
    protected Cheque performTransaction(Callback<AgentOkDeviceResult> callback) {
        final Terminal actualTerminal = TerminalSessionImpl.get().getTerminal();
        final PlastekDriver driver = PlastekMapping.getInstance().getDriver(actualTerminal.getActualGroup());


        return driver.payIn(
                actualTerminal,
                card,
                getSum(),
                new PlastekPaymentItemCallback(getTransaction(), callback)
        );
    }

    @Override
    protected PlastekCardTransaction createCancelTransaction() {
        return new PlastekCardTransaction(Guid.next(), null,
                getPaymentSystem(), CardTransactionType.CANCEL,
                new Date(), getSum(),
                card);
    }

    @Override
    protected void performCancelTransaction(PlastekCardTransaction cancelTransaction, Callback<AgentOkDeviceResult> callback) {
        final Terminal actualTerminal = TerminalSessionImpl.get().getTerminal();
        final PlastekDriver driver = PlastekMapping.getInstance().getDriver(actualTerminal.getActualGroup());

        // Unlike performTransaction, this method returns nothing, so the Cheque the driver returns
        // is dropped.
        driver.voidTransaction(
                actualTerminal,
                card,
                getTransaction().getPlastekTransactionId(),
                new PlastekPaymentItemCallback(cancelTransaction, callback)
        );
    }
}
