/*
 * Tests price strategies and their helpers. calculatePrice applies a percent or absolute markup to
 * a base price, and a rounding strategy rounds another strategy's result by a RoundRule.
 * RoundRule.round works on its own for the MATH, DOWN and UP modes. PricingParameters.validate
 * accepts or rejects combinations of NDS, per-document and last-shipment settings. The strategy
 * tests run under a locator that hands out the server's message accessor.
 */
package resto.back.pricing;

import static org.junit.Assert.*;

import java.math.BigDecimal;
import java.util.Collections;
import java.util.Map;

import org.junit.Test;

import resto.chain.menu.RoundMode;
import resto.chain.menu.RoundRule;
import resto.core.RestoServiceLocator;
import resto.core.ServiceLocator;
import resto.localization.LocaleAccessor;
import resto.localization.ResxMessageSource;
import resto.localization.RestoMessageSourceAccessor;
import resto.validate.SimpleValidationInfo;

/** Стратегии наценки при переоценке: процент, абсолютная величина, округление итога; проверка параметров. */
public class PricingStrategyTest {
    private static final Object MESSAGES = new RestoMessageSourceAccessor(new ResxMessageSource(), LocaleAccessor.DEFAULT_LOCALE_ACCESSOR);

    /** Текст ошибки процентной стратегии берётся из ресурсов сервера. */
    private static final ServiceLocator LOCATOR = new ServiceLocator() {
        public <T> T getService(Class<T> type) {
            // Every requested service type receives the message accessor.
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

    private static void assertPrice(String expected, PricingStrategy strategy, String basePrice) {
        // toPlainString keeps the scale, so the expected strings also fix how many decimals a
        // strategy returns.
        assertEquals(expected, strategy.calculatePrice(new BigDecimal(basePrice)).toPlainString());
    }

    private static RoundRule rule(RoundMode mode, String precision) {
        return new RoundRule(mode, new BigDecimal(precision));
    }

    @Test
    public void strategies() {
        RestoServiceLocator.runWithLocator(LOCATOR, () -> {
            // 200 plus 15% is 230.00; percent results carry two decimals.
            assertPrice("230.00", new PercentPricingStrategy(new BigDecimal(15)), "200");
            assertPrice("80.00", new PercentPricingStrategy(new BigDecimal(-20)), "100");
            // Minus 100% gives zero, and anything below minus 100 is rejected in the constructor.
            assertPrice("0.00", new PercentPricingStrategy(new BigDecimal(-100)), "100");
            try {
                new PercentPricingStrategy(new BigDecimal("-100.01"));
                fail();
            } catch (IllegalArgumentException expected) {
            }
            // 50 + 20 = 70 keeps the base scale, and 50 - 80 is held at 0 rather than going
            // negative.
            assertPrice("70", new AbsoluteValuePricingStrategy(new BigDecimal(20)), "50");
            assertPrice("0", new AbsoluteValuePricingStrategy(new BigDecimal(-80)), "50");
            // Округляется итог базовой стратегии: 87 * 1.15 = 100.05 вверх до десятков
            assertPrice("110.00", new RoundingPricingStrategy(new PercentPricingStrategy(new BigDecimal(15)), rule(RoundMode.UP, "10")), "87");
        });
    }

    @Test
    public void roundRule() {
        // 123.40 lies 1.60 from 125 and 3.40 from 120, so MATH picks 125.00.
        assertEquals("125.00", rule(RoundMode.MATH, "5").round(new BigDecimal("123.40")).toPlainString());
        assertEquals("120.00", rule(RoundMode.DOWN, "5").round(new BigDecimal("124.99")).toPlainString());
        assertEquals("125.00", rule(RoundMode.UP, "5").round(new BigDecimal("120.01")).toPlainString());
        // 12.25 is exactly halfway between steps of 0.1, and MATH rounds it up to 12.30.
        assertEquals("12.30", rule(RoundMode.MATH, "0.1").round(new BigDecimal("12.25")).toPlainString());
    }

    @Test
    public void parametersValidation() {
        // No settings, or a custom NDS percent alone, pass.
        assertFalse(validate(false, null, null, false, null).isError());
        assertFalse(validate(false, BigDecimal.TEN, null, false, null).isError());
        // Including NDS in the markup fails together with a custom percent or with a per-document
        // map, even an empty one.
        assertTrue(validate(true, BigDecimal.TEN, null, false, null).isError());
        assertTrue(validate(true, null, Collections.emptyMap(), false, null).isError());
        // A custom percent and a per-document map together fail.
        assertTrue(validate(false, BigDecimal.TEN, Collections.emptyMap(), false, null).isError());
        assertFalse(validate(false, null, null, false, BigDecimal.ONE).isError());
        // A threshold alone passes, but together with pricing by last shipment it fails.
        assertTrue(validate(false, null, null, true, BigDecimal.ONE).isError());
    }

    private static SimpleValidationInfo validate(boolean includeNds, BigDecimal customNds, Map<resto.back.store.Product, BigDecimal> byDocument,
                                                 boolean byLastShipment, BigDecimal threshold) {
        PricingParameters parameters = new PricingParameters();
        parameters.setIncludeNdsInMarkup(includeNds);
        parameters.setCustomNdsPercent(customNds);
        parameters.setNdsPercentsByDocument(byDocument);
        parameters.setByLastShipment(byLastShipment);
        parameters.setThresholdPercent(threshold);
        SimpleValidationInfo info = new SimpleValidationInfo();
        // Errors are collected into info instead of thrown, and the caller checks isError.
        parameters.validate(info);
        return info;
    }
}
