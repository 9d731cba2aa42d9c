/*
 * Rule turning a base price into a calculated price; PricingService applies it per entry.
 */
package resto.back.pricing;

import java.math.BigDecimal;

import org.jetbrains.annotations.NotNull;

import resto.db.DataClassEntityField;

/**
 * Стратегия для расчета цены
 */
@DataClassEntityField
public interface PricingStrategy {
    @NotNull BigDecimal calculatePrice(@NotNull BigDecimal basePrice);
}
