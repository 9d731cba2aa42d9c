/*
 * Sells a Plastek card activation as an order item. It builds an ACTIVATION transaction for the
 * item sum, then asks the Plastek driver of the current terminal's group to activate the card,
 * wrapping the caller's callback so the result is tied to that transaction. Cancelling builds a
 * BLOCK transaction for the same sum and card and asks the driver to lock the card.
 */
package resto.front.card_processing.plastek;

import java.util.Date;

import resto.back.store.Product;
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
public class PlastekActivationOrderItem extends PlastekOrderItem {

    private PlastekCard card;

    protected PlastekActivationOrderItem() {
    }

    public PlastekActivationOrderItem(Guid id,
                                      PaymentSystem paymentSystem,
                                      OrderGuest guest,
                                      PlastekCard card,
                                      Product activationProduct) {
        super(id, paymentSystem, activationProduct, guest);
        this.card = card;
    }

    /**
     * The new transaction has a fresh id, no order id, the current time and the item sum.
     */
    @Override
    protected PlastekCardTransaction createTransaction() {
        return new PlastekCardTransaction(Guid.next(), null, getPaymentSystem(),
                CardTransactionType.ACTIVATION, new Date(),
                getSum(), card);
    }

    @Override
    protected Cheque performTransaction(Callback<AgentOkDeviceResult> callback) {
        // The driver is chosen by the actual group of the terminal in the current session, so this
        // needs an open terminal session.
        final Terminal terminal = TerminalSessionImpl.get().getTerminal();
        final PlastekDriver driver = PlastekMapping.getInstance().getDriver(terminal.getActualGroup());
        // The item sum is passed to the driver, matching the sum recorded in the stored transaction.
        return driver.activateCard(terminal,
                card, getSum(), new PlastekPaymentItemCallback(getTransaction(), callback));
    }

    /**
     * Cancelling is recorded as a BLOCK of the card for the item sum, not as a reversal of the
     * amount.
     */
    @Override
    protected PlastekCardTransaction createCancelTransaction() {
        return new PlastekCardTransaction(Guid.next(), null, getPaymentSystem(),
                CardTransactionType.BLOCK, new Date(),
                getSum(), card);
    }

    @Override
    protected void performCancelTransaction(PlastekCardTransaction cancelTransaction,
                                            Callback<AgentOkDeviceResult> callback) {
        final Terminal terminal = TerminalSessionImpl.get().getTerminal();
        final PlastekDriver driver = PlastekMapping.getInstance().getDriver(terminal.getActualGroup());
        // Locking takes no sum; the callback is bound to the cancel transaction passed in, not to
        // the original one.
        driver.lockCard(terminal, card, new PlastekPaymentItemCallback(cancelTransaction, callback));
    }
}
