package resto.back.store.recompute;

import static org.junit.Assert.*;

import java.math.BigDecimal;

import org.junit.Test;

/** Остаток товара (сумма/количество) для средней себестоимости: списание по средней цене, приход и расход. */
public class ProductValueTest {
    private static BigDecimal d(String value) {
        return new BigDecimal(value);
    }

    @Test
    public void averageCost() {
        ProductValue stock = new ProductValue(d("100.005"), d("3"));
        assertEquals(d("33.34"), stock.getCost());
        assertEquals(d("66.67"), stock.getAverageProductSum(d("2")));
        // Списание всего остатка забирает всю сумму без потерь на округлении
        assertEquals(d("100.005"), stock.getAverageProductSum(d("3.000")));
        assertEquals(BigDecimal.ZERO, new ProductValue(d("5"), BigDecimal.ZERO).getAverageProductSum(d("1")));
        assertNull(new ProductValue(d("-5"), d("-1")).getCost());
        assertNull(new ProductValue(d("5"), BigDecimal.ZERO).getCost());
    }

    @Test
    public void movements() {
        ProductValue income = ProductValue.fromCostAndAmount(d("5"), d("3"));
        assertEquals(new ProductValue(d("15"), d("3")), income);
        ProductValue withVat = new ProductValue(d("10"), d("1"), d("1.8"));
        ProductValue total = ProductValue.AGGREGATOR.aggregate(income, withVat);
        assertEquals(d("25"), total.getSum());
        assertEquals(d("4"), total.getAmount());
        assertEquals(d("1.8"), total.getSumNds());
        ProductValue rest = total.subtract(withVat.multiply(d("2")));
        assertEquals(new ProductValue(d("5"), d("2")), rest);
        assertEquals(d("-1.8"), rest.getSumNds());
        assertTrue(ProductValue.VECTOR_SPACE.isZero(rest.add(rest.negate())));
        assertFalse(ProductValue.VECTOR_SPACE.isZero(new ProductValue(d("0"), d("0"), d("1"))));
    }
}
