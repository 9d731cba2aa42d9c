/*
 * A single-instance enum that exposes the ProductSizeConstants defaults through getters, together
 * with a description of where they apply: document lines that cannot specify a size. The default
 * scale and size are null and the default amount factor is one.
 */
package resto.back.store;

import java.math.BigDecimal;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.db.DataClass;

/**
 * Класс серверных констант, используемых при работе с «размером блюда».
 */

@DataClass
public enum ProductSizeServerConstants {

    /**
     * Copies the static constants when the enum is initialised, so each getter returns the same
     * value as the matching ProductSizeConstants field.
     */
    INSTANCE(
            "Константы для обычных строк документов --- в которых не поддерживается указание размера блюда",
            ProductSizeConstants.DEFAULT_PRODUCT_SCALE,
            ProductSizeConstants.DEFAULT_PRODUCT_SIZE,
            ProductSizeConstants.DEFAULT_AMOUNT_FACTOR
    );

    @NotNull
    private final String comment;

    @Nullable
    private final ProductScale defaultProductScale;

    @Nullable
    private final ProductSize defaultProductSize;

    @org.hibernate.validator.NotNull
    @NotNull
    private final BigDecimal defaultAmountFactor;

    ProductSizeServerConstants(@NotNull String comment, @Nullable ProductScale defaultProductScale, @Nullable ProductSize defaultProductSize, @NotNull BigDecimal defaultAmountFactor) {
        this.comment = comment;
        this.defaultProductScale = defaultProductScale;
        this.defaultProductSize = defaultProductSize;
        this.defaultAmountFactor = defaultAmountFactor;
    }

    @NotNull
    public String getComment() {
        return comment;
    }

    @Nullable
    public ProductScale getDefaultProductScale() {
        return defaultProductScale;
    }

    @Nullable
    public ProductSize getDefaultProductSize() {
        return defaultProductSize;
    }

    @NotNull
    public BigDecimal getDefaultAmountFactor() {
        return defaultAmountFactor;
    }

}
