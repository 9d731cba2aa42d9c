/*
 * Checks that ProductHelper.restoreMissingFactors copies size factors from a saved product onto an
 * incoming product that has the same id and no factors. The server is started once in start before
 * the test builds any entities.
 */
package resto.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import java.math.BigDecimal;

import org.junit.BeforeClass;
import org.junit.Test;

import resto.StartedServer;
import resto.back.store.MeasureUnit;
import resto.back.store.Product;
import resto.back.store.ProductScale;
import resto.back.store.ProductSize;
import resto.back.store.ProductSizeFactors;
import resto.back.store.ProductType;
import resto.db.Guid;

/** Сохранение коэффициентов размеров при обновлении продукта. */
public class ProductHelperTest {

    @BeforeClass
    public static void start() throws Exception {
        StartedServer.start();
    }

    /** Продукт без коэффициентов получает сохранённые коэффициенты размеров. */
    @Test
    public void restoreMissingFactorsIntoProductWithoutFactors() {
        MeasureUnit kg = new MeasureUnit(Guid.next(), "кг");
        ProductSize big = new ProductSize(Guid.next(), new ProductScale(Guid.next(), "Размеры"), 1, "Большой", "Б");
        Product saved = new Product(Guid.next(), ProductType.DISH, "Суп", kg, "1");
        saved.setProductSizeFactors(new ProductSizeFactors(new Pair<>(big, new BigDecimal("1.5"))));
        // incoming shares the saved product's id but has no factors set, like an update that
        // arrives without them.
        Product incoming = new Product(saved.getId(), ProductType.DISH, "Суп", kg, "1");

        ProductHelper.restoreMissingFactors(incoming, saved);

        assertNotNull(incoming.getProductSizeFactors());
        // getFactor falls back to the given ONE when no factor exists for the size, so getting 1.5
        // proves the saved factor was copied. BigDecimal equality also compares scale, so the
        // value must keep a scale of 1.
        assertEquals(new BigDecimal("1.5"), incoming.getProductSizeFactors().getFactor(big, BigDecimal.ONE));
    }
}
