/*
 * Marker data-class interface for keys that carry a product; it adds nothing to WithProduct.
 */
package resto.back.store;

import resto.db.DataClass;

@DataClass
public interface ProductAwareKey extends WithProduct {
}
