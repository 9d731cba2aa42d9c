package resto.back.pricing;

import java.math.BigDecimal;

import org.hibernate.validator.NotNull;

import resto.db.DataClass;

/**
 * Стратегия с прибавлением/вычитание некой абсолютной величины
 */
@DataClass
public class AbsoluteValuePricingStrategy implements PricingStrategy {

    /**
     * Абсолютная величина, на которую должна меняться цена.
     * Если величина итоговой цены получится отрицательной, то она будет приведена к нулю.
     */
    @NotNull
    @org.jetbrains.annotations.NotNull
    private final BigDecimal delta;

    /**
     * Leaves delta null until the field is filled afterwards, so calculatePrice must not run on an
     * instance built this way.
     */
    protected AbsoluteValuePricingStrategy() {
        delta = null;
    }

    public AbsoluteValuePricingStrategy(@org.jetbrains.annotations.NotNull BigDecimal delta) {
        this.delta = delta;
    }

    @org.jetbrains.annotations.NotNull
    @Override
    public BigDecimal calculatePrice(@org.jetbrains.annotations.NotNull BigDecimal basePrice) {
        final BigDecimal price = basePrice.add(delta);
        // Clamps a negative sum to zero: base 50 with delta -80 gives -30, so 0 is returned.
        return (price.compareTo(BigDecimal.ZERO) >= 0 ? price : BigDecimal.ZERO);
    }

    @org.jetbrains.annotations.NotNull
    public BigDecimal getDelta() {
        return delta;
    }
}
