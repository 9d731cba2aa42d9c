package resto.back.store;

import java.math.BigDecimal;

/**
 * Класс общедоступных констант, используемых при работе с «размером блюда».
 */

public class ProductSizeConstants {

    /**
     * Null stands for no scale and no size. Keys built from unsized document lines carry these
     * values.
     */
    public static final ProductScale DEFAULT_PRODUCT_SCALE = null;

    public static final ProductSize DEFAULT_PRODUCT_SIZE = null;

    /**
     * Коэффициент количества размера блюда по умолчанию.
     */
    public static final BigDecimal DEFAULT_AMOUNT_FACTOR = BigDecimal.ONE;
}
