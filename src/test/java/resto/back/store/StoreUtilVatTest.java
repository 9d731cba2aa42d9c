package resto.back.store;

import static org.junit.Assert.*;

import java.math.BigDecimal;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

/** НДС в складских документах: выделение налога из суммы и цены, начисление сверху, разбиение суммы чека по ставкам. */
public class StoreUtilVatTest {
    private static final BigDecimal RATE = new BigDecimal(18);

    private static BigDecimal d(String value) {
        return new BigDecimal(value);
    }

    @Test
    public void sumsAndPrices() {
        // Деньги округляются до копеек, налог - остаток, так что нетто + налог = брутто
        assertEquals(d("84.75"), StoreUtil.getSumWithoutNds(d("100"), RATE));
        assertEquals(d("15.25"), StoreUtil.getSumNds(d("100"), RATE));
        assertEquals(d("100.01"), StoreUtil.getSumWithNds(d("84.75"), RATE));
        assertEquals(d("15.26"), StoreUtil.getSumNdsFromSumWithoutNds(d("84.75"), RATE));
        // Цены считаются с точностью 9 знаков
        assertEquals(d("84.745762712"), StoreUtil.calculatePriceWithoutVat(d("100"), RATE));
        assertEquals(d("100.000000000"), StoreUtil.calculatePriceWithoutDiscount(d("84.745762712"), RATE));
        // Нулевая ставка не округляет
        assertEquals(d("10.005"), StoreUtil.getSumWithoutNds(d("10.005"), BigDecimal.ZERO));
        assertEquals(d("10.005"), StoreUtil.getSumWithNds(d("10.005"), BigDecimal.ZERO));
        assertEquals(d("10.0005"), StoreUtil.calculatePriceWithoutVat(d("10.0005"), BigDecimal.ZERO));
    }

    @Test
    public void ndsNet() {
        assertNull(StoreUtil.calculateNdsNet(d("100"), null));
        assertTrue(StoreUtil.calculateNdsNet(d("100"), Collections.emptyMap()).isEmpty());
        Map<BigDecimal, BigDecimal> taxes = new HashMap<>();
        taxes.put(RATE, d("18"));
        taxes.put(BigDecimal.TEN, d("10"));
        Map<BigDecimal, BigDecimal> expected = new HashMap<>();
        expected.put(RATE, d("100.52"));
        expected.put(BigDecimal.TEN, d("100.48"));
        // Брутто-части 118 и 110 растягиваются на сумму чека 229
        assertEquals(expected, StoreUtil.calculateNdsNet(d("229"), taxes));
        try {
            StoreUtil.calculateNdsNet(d("10"), Collections.singletonMap(RATE, d("18")));
            fail();
        } catch (IllegalArgumentException expectedError) {
        }
    }
}
