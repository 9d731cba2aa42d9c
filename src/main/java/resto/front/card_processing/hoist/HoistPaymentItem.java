/*
 * Payment item paid by room number. Through the singleton HoistMapping it finds the HoistDriver
 * configured for the current terminal's group, and it sends the charge through HoistDriver.payOut.
 * Normal and storno transactions go the same way with the same room card, and both return a null
 * cheque, so the outcome arrives only through the callback.
 */
package resto.front.card_processing.hoist;

import java.math.BigDecimal;

import resto.caller.Arg;
import resto.caller.TerminalSessionImpl;
import resto.core.RestoServiceLocator;
import resto.db.DataClass;
import resto.db.EntityManager;
import resto.db.Guid;
import resto.devices.Terminal;
import resto.devices.agent.AgentOkDeviceResult;
import resto.devices.agent.Callback;
import resto.front.card.AuthCardInfo;
import resto.front.card_processing.CardPaymentItem;
import resto.front.card_processing.Cheque;
import resto.utils.log4j.RestoLogger;

@DataClass
public class HoistPaymentItem extends CardPaymentItem<HoistCardTransaction> {
    private static final RestoLogger LOG = RestoLogger.getLogger();

    private HoistCard card;
    private String terminalID = "UNK";

    protected HoistPaymentItem() {
    }

    public HoistPaymentItem(Guid guid) {
        super(guid);
    }

    /**
     * Remote-callable constructor in which typeId and cardInfo are optional and roomNumber is
     * required. The room number becomes the card sent by both transaction methods.
     */
    protected HoistPaymentItem(@Arg("id") Guid id,
                               @Arg(value = "typeId", req = false) Guid typeId,
                               @Arg("amount") BigDecimal amount,
                               @Arg(value = "cardInfo", req = false) AuthCardInfo cardInfo,
                               @Arg("roomNumber") String roomNumber) {
        super(id, typeId, amount, cardInfo);
        this.card = new HoistCard(roomNumber);
    }

    /**
     * Resolved on each call instead of being cached, so it follows the terminal session active at
     * that moment; a current TerminalSessionImpl must exist.
     */
    private HoistDriver getDriver() {
        EntityManager em = RestoServiceLocator.get(EntityManager.class);
        final Terminal terminal = TerminalSessionImpl.get().getTerminal();
        return em.getSingleton(HoistMapping.class).getDriver(terminal.getActualGroup());
    }

    protected Cheque performTransaction(Callback<AgentOkDeviceResult> callback) {
        getDriver().payOut(card, this.getTransaction(), callback);
        return null;
    }

    /**
     * The storno transaction is sent through the same payOut call, with the room card held by this
     * item.
     */
    protected Cheque performStorningTransaction(HoistCardTransaction stornoTransaction, Callback<AgentOkDeviceResult> callback) {
        getDriver().payOut(card, stornoTransaction, callback);
        return null;
    }
}
