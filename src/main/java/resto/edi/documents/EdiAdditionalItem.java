/*
 * Data-class value for one extra supplier line: product code, name, amount, price and sum, all
 * optional and fixed once built.
 */
package resto.edi.documents;

import java.math.BigDecimal;

import org.jetbrains.annotations.Nullable;

import resto.db.DataClassEntityField;

/**
 * Дополнительная позиция, пришедшая от поставщика по EDI и не сопоставленная с позициями заказа
 * (например, товар, добавленный поставщиком при подтверждении).
 */
@DataClassEntityField
public class EdiAdditionalItem {
    /** Код товара у поставщика */
    @Nullable
    private String externalProductCode;
    @Nullable
    private String name;
    @Nullable
    private BigDecimal amount;
    @Nullable
    private BigDecimal price;
    @Nullable
    private BigDecimal sum;

    /**
     * Leaves every field null; being protected, it can be called directly only from subclasses and
     * code in the same package.
     */
    protected EdiAdditionalItem() {
    }

    /**
     * Values are stored as given; sum is not computed from amount and price, and nothing checks
     * that they agree.
     */
    public EdiAdditionalItem(@Nullable String externalProductCode, @Nullable String name, @Nullable BigDecimal amount,
                             @Nullable BigDecimal price, @Nullable BigDecimal sum) {
        this.externalProductCode = externalProductCode;
        this.name = name;
        this.amount = amount;
        this.price = price;
        this.sum = sum;
    }

    @Nullable
    public String getExternalProductCode() {
        return externalProductCode;
    }

    @Nullable
    public String getName() {
        return name;
    }

    @Nullable
    public BigDecimal getAmount() {
        return amount;
    }

    @Nullable
    public BigDecimal getPrice() {
        return price;
    }

    @Nullable
    public BigDecimal getSum() {
        return sum;
    }
}
