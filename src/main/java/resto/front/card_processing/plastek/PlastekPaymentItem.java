/*
 * Payment item that charges or reverses a payment on a Plastek card. Both operations take the
 * terminal from the current session and use the driver mapped to that terminal's active group.
 * They wrap the caller's callback in a PlastekPaymentItemCallback, which records the outcome on a
 * transaction and then applies NDS. performTransaction pays out getAmount() from the stored card,
 * and performStorningTransaction voids the item's own recorded Plastek transaction id.
 */
package resto.front.card_processing.plastek;

import resto.caller.TerminalSessionImpl;
import resto.core.RestoServiceLocator;
import resto.db.DataClass;
import resto.db.Guid;
import resto.devices.Terminal;
import resto.devices.agent.AgentOkDeviceResult;
import resto.devices.agent.Callback;
import resto.front.card_processing.CardPaymentItem;
import resto.front.card_processing.Cheque;
import resto.front.payment.PaymentSystem;
import resto.utils.SalesUtil;
import resto.utils.log4j.RestoLogger;

@DataClass
public class PlastekPaymentItem extends CardPaymentItem<PlastekCardTransaction> {

    private static final RestoLogger LOG = RestoLogger.getLogger();

    protected PlastekPaymentItem() {
        // NOOP
    }

    public PlastekPaymentItem(Guid id) {
        super(id);
    }

    /**
     * Both driver calls use this card as is, and nothing here checks that setCard was called
     * first.
     */
    private PlastekCard card;

    public PlastekCard getCard() {
        return card;
    }

    public void setCard(PlastekCard card) {
        this.card = card;
    }

    @Override
    protected Cheque performTransaction(Callback<AgentOkDeviceResult> callback) {
        final Terminal actualTerminal = TerminalSessionImpl.get().getTerminal();
        final PlastekDriver driver = PlastekMapping.getInstance().getDriver(actualTerminal.getActualGroup());

        final PlastekPaymentItemCallback paymentItemCallback = new PlastekPaymentItemCallback(getTransaction(), callback);
        paymentItemCallback.setNdsProcessor(() -> {
            PaymentSystem plastekPaymentSystem = getPaymentSystem();
            // The flag is true on payment and false on reversal below; the step runs only on
            // success, because the callback invokes it from completed.
            SalesUtil.processNds(getAmount(), plastekPaymentSystem.getNdsPercent(), true);
        });

        return driver.payOut(
                actualTerminal,
                card,
                getAmount(),
                paymentItemCallback
        );
    }

    private PaymentSystem getPaymentSystem() {
        // Looked up by service name on every call, so the NDS percent is read when the terminal
        // reports success, not when the payment started.
        return RestoServiceLocator.getInstance().getService(PaymentSystem.class, "plastekPaymentSystem");
    }

    @Override
    protected Cheque performStorningTransaction(PlastekCardTransaction stornoTransaction, Callback<AgentOkDeviceResult> callback) {
        final Terminal actualTerminal = TerminalSessionImpl.get().getTerminal();
        final PlastekDriver driver = PlastekMapping.getInstance().getDriver(actualTerminal.getActualGroup());

        final PlastekPaymentItemCallback paymentItemCallback = new PlastekPaymentItemCallback(stornoTransaction, callback);
        paymentItemCallback.setNdsProcessor(() -> {
            PaymentSystem plastekPaymentSystem = getPaymentSystem();
            SalesUtil.processNds(getAmount(), plastekPaymentSystem.getNdsPercent(), false);
        });

        // The void targets getTransaction()'s Plastek id, not stornoTransaction's, and
        // stornoTransaction only receives the completion data through the callback.
        return driver.voidTransaction(
                actualTerminal,
                getCard(),
                getTransaction().getPlastekTransactionId(),
                paymentItemCallback
        );
    }
}
