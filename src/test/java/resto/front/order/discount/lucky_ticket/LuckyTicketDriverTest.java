/*
 * Checks two paths of LuckyTicketDriver. performEnoughMeansValidation decides from a card's flags,
 * balances and limit whether a payment type can pay an amount. performReturnTransactionInternal
 * reads a Base64 string of serialized stored transactions and returns them through the server that
 * LuckyTicketMapping registers for the driver. In these tests that server is a proxy.
 */
package resto.front.order.discount.lucky_ticket;

import static org.junit.Assert.*;
import static ru.ticketsoft.cinema.server.remote.alientsystems.iiko.PaymentType.*;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InvalidClassException;
import java.io.ObjectOutputStream;
import java.lang.reflect.Proxy;
import java.math.BigDecimal;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.google.common.base.Throwables;
import org.apache.commons.codec.binary.Base64;
import org.junit.Test;

import resto.RestoException;
import ru.ticketsoft.cinema.server.remote.alientsystems.iiko.CardContents;
import ru.ticketsoft.cinema.server.remote.alientsystems.iiko.CardInfo;
import ru.ticketsoft.cinema.server.remote.alientsystems.iiko.LuckyTicketDiscountSystem;
import ru.ticketsoft.cinema.server.remote.alientsystems.iiko.PaymentType;
import ru.ticketsoft.cinema.server.remote.alientsystems.iiko.Transaction;
import ru.ticketsoft.cinema.server.remote.alientsystems.iiko.TransactionBox;

/** Хватает ли на карте Lucky Ticket средств (депозит, кредит, бонусы); возврат сохранённых транзакций. */
public class LuckyTicketDriverTest {
    private final LuckyTicketDriver driver = LuckyTicketDriver.createDriverForTest();

    /**
     * The flags are deposit, points and credit, and limit caps the credit. Every card holds 100
     * and 30, which the cases below pay against with DISCOUNT_CARD and with POINTS.
     */
    private static CardInfo card(boolean deposit, boolean points, boolean credit, float limit) {
        return new CardInfo(null, "77", null, new CardContents(100, 30, null), null, deposit, points, credit, limit);
    }

    /** null, если оплата прошла, иначе причина ошибки на чеке. */
    private String pay(CardInfo card, PaymentType type, String amount) {
        LuckyTicketChequeStub cheque = new LuckyTicketChequeStub();
        try {
            // An accepted payment must leave no error cause on the cheque, and a refused one must
            // set one.
            driver.performEnoughMeansValidation(card, type, new BigDecimal(amount), cheque);
            assertNull(cheque.getErrorCause());
            return null;
        } catch (RestoException e) {
            assertNotNull(cheque.getErrorCause());
            return cheque.getErrorCause();
        }
    }

    @Test
    public void depositAndCredit() {
        // A card without the deposit flag cannot pay by DISCOUNT_CARD, even with credit. Without
        // credit the balance of 100 is the ceiling. With credit the limit must cover the shortfall
        // of 150 - 100 = 50, and -1 sets no cap, so 100000 passes.
        assertNotNull(pay(card(false, true, true, -1), DISCOUNT_CARD, "1"));
        assertNull(pay(card(true, false, false, 0), DISCOUNT_CARD, "100"));
        assertNotNull(pay(card(true, false, false, -1), DISCOUNT_CARD, "100.01"));
        // не хватает 50: лимит 50 покрывает, 49 нет
        assertNull(pay(card(true, false, true, 50), DISCOUNT_CARD, "150"));
        assertNotNull(pay(card(true, false, true, 49), DISCOUNT_CARD, "150"));
        assertNull(pay(card(true, false, true, -1), DISCOUNT_CARD, "100000"));
    }

    @Test
    public void pointsHaveNoCredit() {
        // POINTS needs the points flag and stops at 30, even with unlimited credit. CASH passes
        // with every flag off.
        assertNotNull(pay(card(true, false, true, -1), POINTS, "1"));
        assertNull(pay(card(false, true, true, -1), POINTS, "30"));
        assertNotNull(pay(card(true, true, true, -1), POINTS, "31"));
        assertNull(pay(card(false, false, false, 0), CASH, "1000"));
    }

    @Test
    public void returnOnlyStoredTransactionData() throws Exception {
        // The proxy records the transaction id for getReturnTransaction and the method name for
        // any other call, and answers TRUE to the others. It is registered under this driver, so
        // the driver's server calls reach it.
        List<Object> returned = new ArrayList<>();
        // сервер Lucky Ticket, открытый для драйвера
        LuckyTicketMapping.getInstance().ltSystemMap.put(driver, (LuckyTicketDiscountSystem) Proxy.newProxyInstance(
                getClass().getClassLoader(), new Class<?>[]{LuckyTicketDiscountSystem.class}, (proxy, method, args) -> {
                    if (method.getName().equals("getReturnTransaction")) {
                        returned.add(((Transaction) args[0]).getId());
                        return new TransactionBox((Transaction) args[0], null);
                    }
                    returned.add(method.getName());
                    return Boolean.TRUE;
                }));
        Map<Object, Object> stored = new HashMap<>();
        stored.put(new TransactionBox(new Transaction(7), new Timestamp(0)), POINTS);
        LuckyTicketChequeStub cheque = new LuckyTicketChequeStub();
        // Stored transaction 7 is returned and then fixed, and its id ends up on the cheque.
        driver.performReturnTransactionInternal(serialize(stored), cheque);
        assertEquals(Arrays.asList(7, "fixTransaction"), returned);
        assertEquals(Integer.valueOf(7), cheque.getOperationId());

        // A File among the stored values must make reading fail with InvalidClassException in the
        // cause chain before any server call, so returned stays at two entries.
        stored.put(new TransactionBox(new Transaction(8), null), new File("x"));
        try {
            driver.performReturnTransactionInternal(serialize(stored), cheque);
            fail();
        } catch (RestoException e) {
            assertTrue(Throwables.getCausalChain(e).stream().anyMatch(InvalidClassException.class::isInstance));
        }
        assertEquals(2, returned.size());
    }

    @Test
    public void returnNotFixedFails() throws Exception {
        // сервер Lucky Ticket отказывает в фиксации возврата
        LuckyTicketMapping.getInstance().ltSystemMap.put(driver, (LuckyTicketDiscountSystem) Proxy.newProxyInstance(
                getClass().getClassLoader(), new Class<?>[]{LuckyTicketDiscountSystem.class}, (proxy, method, args) ->
                        method.getName().equals("getReturnTransaction") ? new TransactionBox((Transaction) args[0], null) : Boolean.FALSE));
        Map<Object, Object> stored = new HashMap<>();
        stored.put(new TransactionBox(new Transaction(7), new Timestamp(0)), POINTS);
        try {
            // The proxy answers FALSE to every call except getReturnTransaction, fixing included,
            // so the return must end in RestoException.
            driver.performReturnTransactionInternal(serialize(stored), new LuckyTicketChequeStub());
            fail();
        } catch (RestoException e) {
            // возврат не проведён
        }
    }

    /**
     * Produces the Base64 form of Java serialization that performReturnTransactionInternal reads.
     */
    private static String serialize(Object value) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        new ObjectOutputStream(bytes).writeObject(value);
        return Base64.encodeBase64String(bytes.toByteArray());
    }
}
