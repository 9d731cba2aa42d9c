package resto.back.store.recompute;

import static org.junit.Assert.*;

import java.math.BigDecimal;

import org.junit.Test;

import resto.back.store.Product;
import resto.back.store.ProductScale;
import resto.back.store.ProductSize;
import resto.back.store.ProductType;
import resto.db.Guid;
import resto.utils.DecimalVectorSpace;

/** Раскладка продукта при переносе в другое векторное пространство. */
public class ProductsMapTest {

    @Test
    public void withinVectorSpaceKeepsSizeSpecificAmounts() {
        Product flour = new Product(Guid.next(), ProductType.GOODS, "Мука", null, "1");
        ProductSize large = new ProductSize(Guid.next(), new ProductScale(Guid.next(), "Порции"), 1, "Большая", "Б");
        ProductsMap map = new ProductsMap(DecimalVectorSpace.DECIMALS, ProductsMap.Mode.ASSEMBLE_SPECIFIC_ONLY);
        map.getSpecific().put(large, map.newAmountMap());
        map.getSpecific().get(large).add(flour, new BigDecimal("0.3"));

        ProductsMap copy = map.withinVectorSpace(DecimalVectorSpace.DECIMALS);
        assertEquals(new BigDecimal("0.3"), copy.getFor(large, BigDecimal.ONE).getAmount(flour));
        assertEquals(map, copy);
    }
}
