/*
 * Data holder that maps each product id to the set of allergen group ids the product belongs to.
 * The public constructor stores the caller's map reference itself, and the getter returns that
 * same map, so a change made through either one shows in the other.
 */
package resto.front;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.jetbrains.annotations.NotNull;

import resto.db.DataClass;
import resto.db.Guid;

@DataClass
/**
 * Dto для хранения списка связей: продукт - id группы аллергенов до которых он относится.
 */
public class AllergenGroupsFrontDto {
    @NotNull
    private Map<Guid, Set<Guid>> productIdToAllergenGroupIds = new HashMap<>();

    @NotNull
    public Map<Guid, Set<Guid>> getProductIdToAllergenGroupIds() {
        return productIdToAllergenGroupIds;
    }

    protected AllergenGroupsFrontDto() {
    }

    public AllergenGroupsFrontDto(Map<Guid, Set<Guid>> productIdToAllergenGroupIds) {
        this.productIdToAllergenGroupIds = productIdToAllergenGroupIds;
    }

}
