/*
 * Persisted, root-cached record of four nutrition values, fat, carbohydrate, fiber and energy, for
 * one pairing of a product type and a cooking type. The full constructor saves the entity at once.
 * The setters only change fields in memory and persist nothing on their own.
 */
package resto.back.store;

import java.math.BigDecimal;

import resto.db.Guid;
import resto.db.PersistedEntity;
import resto.db.RootCachedEntity;
import resto.db.loaders.PersistedEntityLoader;

@RootCachedEntity(loader = PersistedEntityLoader.class)
public class ProductCookingExpenses extends PersistedEntity {

    private ProductTypeForCooking productType;
    private CookingType cookingType;
    /**
     * The nutrition values are BigDecimal with no range or null check in this class, and it does
     * not fix their units.
     */
    private BigDecimal fat;
    private BigDecimal carbohydrate;
    private BigDecimal fiber;
    private BigDecimal energy;

    /**
     * Leaves every field null and does not save.
     */
    public ProductCookingExpenses() {
    }

    public ProductCookingExpenses(Guid id, ProductTypeForCooking productType, CookingType cookingType,
                           BigDecimal fat, BigDecimal carbohydrate, BigDecimal fiber, BigDecimal energy) {
        super(id);
        this.productType = productType;
        this.cookingType = cookingType;
        this.fat = fat;
        this.carbohydrate = carbohydrate;
        this.fiber = fiber;
        this.energy = energy;
        // Saving comes last so that every field is assigned before the entity is persisted. The
        // BigDecimal arguments are stored as passed, null included.
        save();
    }

    public ProductTypeForCooking getProductType() {
        return productType;
    }

    public void setProductType(ProductTypeForCooking productType) {
        this.productType = productType;
    }

    public CookingType getCookingType() {
        return cookingType;
    }

    public void setCookingType(CookingType cookingType) {
        this.cookingType = cookingType;
    }

    public BigDecimal getFat() {
        return fat;
    }

    public void setFat(BigDecimal fat) {
        this.fat = fat;
    }

    public BigDecimal getCarbohydrate() {
        return carbohydrate;
    }

    public void setCarbohydrate(BigDecimal carbohydrate) {
        this.carbohydrate = carbohydrate;
    }

    public BigDecimal getFiber() {
        return fiber;
    }

    public void setFiber(BigDecimal fiber) {
        this.fiber = fiber;
    }

    public BigDecimal getEnergy() {
        return energy;
    }

    public void setEnergy(BigDecimal energy) {
        this.energy = energy;
    }
}
