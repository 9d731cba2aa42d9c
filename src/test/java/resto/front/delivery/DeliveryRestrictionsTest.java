/*
 * Checks what DeliveryRestrictions returns for an order's minimum sum and for a delivery moment
 * against a zone's week days and hours. It returns null when the order fits and the refusal text
 * otherwise. The texts come from the server resources through the RestoMessageSourceAccessor that
 * LOCATOR hands out for every lookup. zone builds each restriction item, and assertFits turns a
 * day of the month and a time into the checked date.
 */
package resto.front.delivery;

import static org.junit.Assert.*;

import java.math.BigDecimal;
import java.util.Map;

import org.joda.time.LocalDateTime;
import org.junit.Test;

import resto.core.RestoServiceLocator;
import resto.core.ServiceLocator;
import resto.localization.LocaleAccessor;
import resto.localization.ResxMessageSource;
import resto.localization.RestoMessageSourceAccessor;
import resto.utils.DayTime;

/** Ограничения доставки: минимальная сумма заказа, дни недели и часы работы зоны. */
public class DeliveryRestrictionsTest {
    private static final Object MESSAGES = new RestoMessageSourceAccessor(new ResxMessageSource(), LocaleAccessor.DEFAULT_LOCALE_ACCESSOR);

    /** Тексты отказов берутся из ресурсов сервера. */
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

    /**
     * These are the default locale's English texts, compared as whole strings.
     */
    private static final String WEEK_DAY = "Delivery date not fits week day";
    private static final String ZONE_TIME = "Delivery time not fits terminal time interval";
    private static final String COMMON_TIME = "Delivery time not fits time interval";

    /** Зона, работающая в дни weekMap (бит 0 — понедельник) с from до to часов. */
    private static DeliveryRestrictionItem zone(int weekMap, int from, int to) {
        DeliveryRestrictionItem item = new DeliveryRestrictionItem();
        item.setWeekMap(weekMap);
        item.setFrom(new DayTime(from, 0));
        item.setTo(new DayTime(to, 0));
        item.setMinSum(new BigDecimal("300"));
        return item;
    }

    /** Март 2025: 3-е — понедельник, 4-е — вторник, 5-е — среда, 9-е — воскресенье. */
    private static void assertFits(String expected, DeliveryRestrictions restrictions, DeliveryRestrictionItem item, int day, int hour, int minute) {
        assertEquals(expected, restrictions.fitToDate(item, new LocalDateTime(2025, 3, day, hour, minute).toDate()));
    }

    @Test
    public void minSum() {
        RestoServiceLocator.runWithLocator(LOCATOR, () -> {
            DeliveryRestrictions restrictions = new DeliveryRestrictions();
            restrictions.setUseSameMinSum(false);
            DeliveryRestrictionItem item = zone(127, 0, 0);
            // The zone minimum is inclusive: 300 passes, and 299.99 is refused with the minimum in
            // the text. A null zone, or true as the third argument, skips the check.
            assertNull(restrictions.checkMinSum(new BigDecimal("300"), item, false));
            assertEquals("Order sum is less than min sum: 300", restrictions.checkMinSum(new BigDecimal("299.99"), item, false));
            assertNull(restrictions.checkMinSum(BigDecimal.ONE, null, false));
            assertNull(restrictions.checkMinSum(BigDecimal.ONE, item, true));

            restrictions.setUseSameMinSum(true);
            // With useSameMinSum, the default 500 replaces the zone's 300 and applies even without
            // a zone.
            restrictions.setDefaultMinSum(new BigDecimal("500"));
            assertEquals("Order sum is less than min sum: 500", restrictions.checkMinSum(new BigDecimal("499"), item, false));
            assertEquals("Order sum is less than min sum: 500", restrictions.checkMinSum(new BigDecimal("499"), null, false));
            assertNull(restrictions.checkMinSum(new BigDecimal("500"), item, false));
        });
    }

    @Test
    public void unsetMinSum() {
        RestoServiceLocator.runWithLocator(LOCATOR, () -> {
            DeliveryRestrictions restrictions = new DeliveryRestrictions();
            DeliveryRestrictionItem item = zone(127, 0, 0);
            // A zone without a minimum imposes none. Turning on useSameMinSum without setting a
            // default sum also refuses nothing.
            item.setMinSum(null);
            assertNull(restrictions.checkMinSum(BigDecimal.ONE, item, false));
            restrictions.setUseSameMinSum(true);
            assertNull(restrictions.checkMinSum(BigDecimal.ONE, item, false));
        });
    }

    @Test
    public void weekDaysAndZoneHours() {
        RestoServiceLocator.runWithLocator(LOCATOR, () -> {
            DeliveryRestrictions restrictions = new DeliveryRestrictions();
            // The week map 1 | 4 sets bits 0 and 2, Monday and Wednesday, so Tuesday the 4th is
            // refused. The map 64 is bit 6, Sunday only, and 127 sets all seven days.
            DeliveryRestrictionItem monWed = zone(1 | 4, 10, 22);
            assertFits(null, restrictions, monWed, 5, 12, 0);
            // Both ends of the zone hours are inclusive: 10:00 and 22:00 fit, while 9:59 and 22:01
            // do not. Without a zone, any day and time fit.
            assertFits(null, restrictions, monWed, 3, 10, 0);
            assertFits(null, restrictions, monWed, 5, 22, 0);
            assertFits(WEEK_DAY, restrictions, monWed, 4, 12, 0);
            assertFits(ZONE_TIME, restrictions, monWed, 5, 9, 59);
            assertFits(ZONE_TIME, restrictions, monWed, 5, 22, 1);
            assertFits(null, restrictions, zone(64, 10, 22), 9, 12, 0);
            assertFits(WEEK_DAY, restrictions, zone(64, 10, 22), 3, 12, 0);
            assertFits(null, restrictions, null, 4, 3, 0);

            // Hours from 20 to 2 wrap past midnight, so 23:00 and 1:30 fit and noon does not.
            DeliveryRestrictionItem night = zone(4, 20, 2);
            assertFits(null, restrictions, night, 5, 23, 0);
            assertFits(null, restrictions, night, 5, 1, 30);
            assertFits(ZONE_TIME, restrictions, night, 5, 12, 0);

            // This setting lifts the week-day check, so Tuesday now fits.
            restrictions.setUseSameRestrictionsOnAllWeek(true);
            assertFits(null, restrictions, monWed, 4, 12, 0);
        });
    }

    @Test
    public void commonHours() {
        RestoServiceLocator.runWithLocator(LOCATOR, () -> {
            DeliveryRestrictions restrictions = new DeliveryRestrictions();
            restrictions.setUseSameWorkTimeInterval(true);
            restrictions.setDefaultFrom(new DayTime(9, 0));
            restrictions.setDefaultTo(new DayTime(11, 0));
            // With useSameWorkTimeInterval, the common 9 to 11 hours replace the zone's 12 to 22.
            // So 10:00 fits and noon is refused with the common text. The common hours also apply
            // without a zone, and the zone's week days still count.
            DeliveryRestrictionItem monWed = zone(1 | 4, 12, 22);
            assertFits(null, restrictions, monWed, 5, 10, 0);
            assertFits(COMMON_TIME, restrictions, monWed, 5, 12, 0);
            assertFits(COMMON_TIME, restrictions, null, 4, 8, 0);
            assertFits(WEEK_DAY, restrictions, monWed, 4, 10, 0);
        });
    }
}
