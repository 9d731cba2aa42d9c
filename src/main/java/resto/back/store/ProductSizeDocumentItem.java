package resto.back.store;

import java.math.BigDecimal;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.db.DataClass;

/**
 * Интерфейс, описывающий строку документа, относящуюся к блюду,
 * используемому с размером блюда, приготовленному в
 * определенном количестве.
 */

@DataClass
public interface ProductSizeDocumentItem extends ProductDocumentItem, WithProductSize {

    /**
     * Возвращает размер блюда из строки документа.
     *
     * @return Размер блюда.
     */
    @Override
    @Nullable
    ProductSize getProductSize();

    /**
     * Устанавливает для строки документа размер блюда.
     *
     * @param productSize Размер блюда.
     */
    void setProductSize(@Nullable ProductSize productSize);

    /**
     * Возвращает коэффициент количества размера блюда из строки документа.
     *
     * @return Коэффициент количества размера блюда.
     */
    @NotNull
    BigDecimal getAmountFactor();

    /**
     * Устанавливает для строки документа коэффициент количества размера блюда.
     *
     * @param amountFactor Коэффициент количества размера блюда.
     */
    void setAmountFactor(@NotNull BigDecimal amountFactor);
}
