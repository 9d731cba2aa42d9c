/*
 * Exposes a non-null VAT percentage for implementing objects.
 */
package resto.back.store;

import java.math.BigDecimal;

import org.jetbrains.annotations.NotNull;

public interface WithNdsPercent {
    @NotNull
    BigDecimal getNdsPercent();
}
