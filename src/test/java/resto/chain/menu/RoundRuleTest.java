package resto.chain.menu;

import static org.junit.Assert.*;

import java.math.BigDecimal;

import org.junit.Test;

/** Округление цен прайс-листа до шага точности по режимам вверх, вниз и математически. */
public class RoundRuleTest {
    /**
     * precision is the rounding step; toPlainString keeps the scale visible, so "120" rounded UP
     * comes back as "120.00".
     */
    private static String round(RoundMode mode, String precision, String price) {
        return new RoundRule(mode, new BigDecimal(precision)).round(new BigDecimal(price)).toPlainString();
    }

    @Test
    public void modes() {
        assertEquals("125.00", round(RoundMode.MATH, "5", "123.40"));
        assertEquals("120.00", round(RoundMode.MATH, "5", "122.40"));
        assertEquals("120.00", round(RoundMode.DOWN, "5", "124.99"));
        assertEquals("125.00", round(RoundMode.UP, "5", "120.01"));
        assertEquals("120.00", round(RoundMode.UP, "5", "120"));
    }

    @Test
    public void fractionalPrecision() {
        assertEquals("12.50", round(RoundMode.MATH, "0.5", "12.25"));
        assertEquals("12.00", round(RoundMode.DOWN, "0.5", "12.49"));
        // DOWN moves toward zero for negative prices: -14.99 gives -10.00, not -15.00.
        assertEquals("-10.00", round(RoundMode.DOWN, "5", "-14.99"));
    }
}
