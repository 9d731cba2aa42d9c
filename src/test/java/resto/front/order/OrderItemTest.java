/*
 * Checks an order item's sum with its modifiers, splitting the item into parts, and deleting it
 * with its undo. Every test starts from item(). assertAmounts prints the item's amount and then
 * each choice amount in the order getChoices gives.
 */
package resto.front.order;

import static org.junit.Assert.*;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.junit.Test;

import resto.RestoException;
import resto.back.store.Product;
import resto.back.store.ProductType;
import resto.core.RestoServiceLocator;
import resto.core.ServiceLocator;
import resto.db.Guid;
import resto.localization.LocaleAccessor;
import resto.localization.ResxMessageSource;
import resto.localization.RestoMessageSourceAccessor;

/** Позиция заказа: сумма с модификаторами, разделение позиции, удаление и его отмена. */
public class OrderItemTest {
    private static final Object MESSAGES = new RestoMessageSourceAccessor(new ResxMessageSource(), LocaleAccessor.DEFAULT_LOCALE_ACCESSOR);

    /** Названия способов удаления берутся из ресурсов сервера. */
    private static final ServiceLocator LOCATOR = new ServiceLocator() {
        public <T> T getService(Class<T> type) {
            return type.cast(MESSAGES);
        }

        public <T> T getService(Class<T> type, String name) {
            return getService(type);
        }

        public <T> T tryGetService(Class<T> type) {
            return getService(type);
        }

        public <T> Map<String, T> getServices(Class<T> type) {
            throw new UnsupportedOperationException();
        }

        public void shutdown() {
        }
    };

    private static final Guid SAUCE = Guid.next();
    private static final Guid BREAD = Guid.next();

    /** Три порции по 100 с тремя соусами по 10 и одним хлебом по 6. */
    private static OrderItem item() {
        OrderItem item = new OrderItem(Guid.next(), new Product(Guid.next(), ProductType.DISH, "Суп", null, "1"), new OrderGuest("Гость", Guid.next()));
        item.setAmount(new BigDecimal("3"));
        item.setFixedPrice(new BigDecimal("100"));
        item.addChoice(new Product(Guid.next(), ProductType.MODIFIER, "Соус", null, "2"), SAUCE);
        item.addChoice(new Product(Guid.next(), ProductType.MODIFIER, "Хлеб", null, "3"), BREAD);
        item.setChoiceAmount(SAUCE, new BigDecimal("3"));
        item.getChoiceById(SAUCE).setFixedPrice(BigDecimal.TEN);
        item.getChoiceById(BREAD).setFixedPrice(new BigDecimal("6"));
        return item;
    }

    private static void assertAmounts(OrderItem item, String... amounts) {
        StringBuilder actual = new StringBuilder(item.getAmount().stripTrailingZeros().toPlainString());
        for (ChoiceOrderItem choice : item.getChoices()) actual.append(' ').append(choice.getAmount().stripTrailingZeros().toPlainString());
        assertEquals(String.join(" ", amounts), actual.toString());
    }

    @Test
    public void split() {
        OrderItem item = item();
        // 336 is 300 for the dish, plus 30 for the sauce, plus 6 for the bread.
        assertEquals(0, new BigDecimal("336").compareTo(item.getSumWithChoices()));
        Guid renamed = Guid.next();
        // Splitting one portion out of three moves a third of each choice, rounded to nine places,
        // and the rest stays here. So bread 1 leaves 0.333333333 in the part and 0.666666667 in
        // the item. The rename map gives the part's sauce a new id, and the part lists that sauce
        // after the bread.
        OrderItem part = item.split(Guid.next(), BigDecimal.ONE, Collections.singletonMap(SAUCE, renamed));
        assertAmounts(item, "2", "2", "0.666666667");
        assertAmounts(part, "1", "0.333333333", "1");
        assertEquals(renamed, part.getChoiceById(renamed).getId());
        assertEquals(0, new BigDecimal("224").compareTo(item.getSumWithChoices()));

        // Splitting more than the remaining 2, or a negative amount, throws and leaves the amounts
        // untouched.
        for (String wrong : new String[]{"2.001", "-1"}) {
            try {
                item.split(Guid.next(), new BigDecimal(wrong), null);
                fail(wrong);
            } catch (RestoException e) {
                assertAmounts(item, "2", "2", "0.666666667");
            }
        }

        OrderItem whole = item();
        // Splitting zero gives a part with amount 0 and no choices, and the item keeps everything.
        assertAmounts(whole.split(Guid.next(), BigDecimal.ZERO, null), "0");
        assertAmounts(whole, "3", "3", "1");
    }

    @Test
    public void splitWithRenamedEmptyChoice() {
        OrderItem item = item();
        item.setChoiceAmount(BREAD, BigDecimal.ZERO);
        // A choice at zero is not copied to the part, even though the rename map names it.
        OrderItem part = item.split(Guid.next(), BigDecimal.ONE, Collections.singletonMap(BREAD, Guid.next()));
        assertAmounts(item, "2", "2", "0");
        assertAmounts(part, "1", "1");
    }

    @Test
    public void splitEvenly() {
        OrderItem item = item();
        item.setAmount(BigDecimal.ONE);
        // The two new parts each get 0.333333333, and their choices are scaled by that share, so
        // the sauce becomes 3 × 0.333333333 = 0.999999999. The item keeps the remainders: 1 -
        // 0.666666666 = 0.333333334, and 3 - 1.999999998 = 1.000000002.
        OrderItem[] parts = item.splitEvenly(Arrays.asList(Guid.next(), Guid.next()));
        assertAmounts(item, "0.333333334", "1.000000002", "0.333333334");
        assertAmounts(parts[0], "0.333333333", "0.999999999", "0.333333333");
        assertAmounts(parts[1], "0.333333333", "0.999999999", "0.333333333");
        try {
            // An empty id list throws and changes nothing.
            item.splitEvenly(Collections.emptyList());
            fail();
        } catch (RestoException e) {
            assertAmounts(item, "0.333333334", "1.000000002", "0.333333334");
        }
    }

    @Test
    public void deleteAndUndo() {
        RestoServiceLocator.runWithLocator(LOCATOR, () -> {
            OrderItem item = item();
            try {
                // Before markPrinted, deleting with the cafe method throws and the item stays
                // undeleted.
                item.setDeleted(OrderDeletionMethod.createCafeDeletionMethod());
                fail();
            } catch (RestoException e) {
                assertFalse(item.isDeleted());
            }
            item.markPrinted();
            item.getChoiceById(BREAD).markDeleted(OrderDeletionMethod.createCafeDeletionMethod());
            // 330 leaves out the deleted bread's 6. Passing true counts deleted choices as well,
            // giving 336.
            assertEquals(0, new BigDecimal("330").compareTo(item.getSumWithChoices()));
            assertEquals(0, new BigDecimal("336").compareTo(item.getSumWithChoices(true)));

            List<OrderDeletionMethod> methods = OrderDeletionMethod.getPermanentDeletionMethods();
            // Deleting the item gives its undeleted sauce the same method object. The bread keeps
            // its earlier deletion and is still written off, while the item itself is not.
            item.setDeleted(methods.get(0));
            assertTrue(item.isDeleted());
            assertFalse(item.shouldWriteoff());
            assertSame(methods.get(0), item.getChoiceById(SAUCE).getDeletionMethod());
            assertTrue(item.getChoiceById(BREAD).shouldWriteoff());
            try {
                // A deleted item refuses a second deletion and keeps its first method.
                item.setDeleted(methods.get(1));
                fail();
            } catch (RestoException e) {
                assertSame(methods.get(0), item.getDeletionMethod());
            }

            // Undo restores the item and the sauce deleted along with it, but not the bread
            // deleted on its own.
            item.undoDeletion();
            assertFalse(item.isDeleted());
            assertTrue(item.shouldWriteoff());
            assertFalse(item.getChoiceById(SAUCE).isDeleted());
            assertTrue(item.getChoiceById(BREAD).isDeleted());
        });
    }
}
