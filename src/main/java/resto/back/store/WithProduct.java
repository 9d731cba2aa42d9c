/*
 * Exposes the non-null product an object refers to.
 */
package resto.back.store;

import org.jetbrains.annotations.NotNull;

public interface WithProduct {
    @NotNull
    Product getProduct();
}
