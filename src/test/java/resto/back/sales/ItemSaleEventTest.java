/*
 * Builds a card-operation order item in memory and checks the VAT reported by the sale line
 * derived from it. Inside one transaction, the test wires a cooking place type into a restaurant
 * section, gives a service product that place type, and sells it through a payment system with 10%
 * VAT. It then attaches the order to the section and constructs ItemSaleEvent from the order and
 * the item.
 */
package resto.back.sales;

import static org.junit.Assert.*;

import java.math.BigDecimal;
import java.util.Date;

import org.junit.BeforeClass;
import org.junit.Test;

import resto.StartedServer;
import resto.back.store.Product;
import resto.back.store.ProductType;
import resto.config.CookingPlaceType;
import resto.config.CookingPlaceTypeSettings;
import resto.config.RestaurantSection;
import resto.core.RestoServiceLocator;
import resto.db.EntityManager;
import resto.db.Guid;
import resto.devices.agent.AgentOkDeviceResult;
import resto.devices.agent.Callback;
import resto.front.card_processing.CardOperationOrderItem;
import resto.front.card_processing.CardTransaction;
import resto.front.card_processing.Cheque;
import resto.front.order.OrderGuest;
import resto.front.payment.PaymentSystem;

/** Строка продажи по позиции карточной операции. */
public class ItemSaleEventTest {

    /**
     * Starts the server once for the class, which provides the EntityManager looked up through
     * RestoServiceLocator below.
     */
    @BeforeClass
    public static void start() throws Exception {
        StartedServer.start();
    }

    /** Услуга без налоговой категории, платёжная система с НДС 10%: строка берёт НДС платёжной системы. */
    @Test
    public void cardOperationTakesPaymentSystemVat() {
        // All entities are created inside runTransacted on the EntityManager.
        RestoServiceLocator.get(EntityManager.class).runTransacted(() -> {
            CookingPlaceType type = new CookingPlaceType(Guid.next(), "Kitchen", 0);
            RestaurantSection section = new RestaurantSection(Guid.next(), "Hall", null);
            // Gives the section settings for the place type that the service uses, which ties the
            // product to the section that the order is assigned below.
            section.getCookingPlaceMap().put(type, new CookingPlaceTypeSettings(section));
            Product service = new Product(Guid.next(), ProductType.SERVICE, "Top-up", null, "1");
            service.setPlaceType(type);
            PaymentSystem paymentSystem = new PaymentSystem(Guid.next());
            paymentSystem.setNdsPercent(BigDecimal.TEN);
            // The anonymous subclass returns null or does nothing in its four transaction hooks,
            // so the sale line is built without performing any card operation.
            CardOperationOrderItem<CardTransaction> item = new CardOperationOrderItem<CardTransaction>(Guid.next(), paymentSystem,
                    service, new OrderGuest("Guest", Guid.next())) {
                protected CardTransaction createTransaction() {
                    return null;
                }

                protected Cheque performTransaction(Callback<AgentOkDeviceResult> callback) {
                    return null;
                }

                protected CardTransaction createCancelTransaction() {
                    return null;
                }

                protected void performCancelTransaction(CardTransaction transaction, Callback<AgentOkDeviceResult> callback) {
                }
            };
            item.setAmount(BigDecimal.ONE);
            // One unit at 110 with 10% VAT included gives 110 × 10 / 110 = 10, which is the VAT
            // sum asserted below.
            item.setPrice(new BigDecimal("110"));
            OrderPaymentEvent order = new OrderPaymentEvent(Guid.next(), Guid.next(), new Date());
            order.setRestaurantSection(section);

            ItemSaleEvent sale = new ItemSaleEvent(order, item, false, false);
            // compareTo ignores scale, so both 10 and 10.00 pass.
            assertEquals(0, BigDecimal.TEN.compareTo(sale.getNdsPercent()));
            assertEquals(0, BigDecimal.TEN.compareTo(sale.getNdsSum()));
        });
    }
}
