/*
 * A corporate entity identified by a salePointId code that holds a list of cooking place types.
 * Its lifecycle hooks publish sale point created, updated and deleted events through BackEvents.
 */
package resto.chain.corporation;

import com.google.common.base.Function;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlRootElement;

import org.hibernate.validator.NotNull;

import resto.config.CookingPlaceType;
import resto.db.DataClass;
import resto.db.Guid;
import resto.db.Updatable;
import resto.event.BackEvents;

@DataClass
@XmlRootElement
public class SalePoint extends CorporatedEntity {

    /**
     * Guava Function that maps a sale point to its salePointId, which is null until setSalePointId
     * is called.
     */
    public static final Function<SalePoint, String> FUNCTION_CODE
            = salePoint -> salePoint.getSalePointId();

    @Updatable
    private String salePointId;

    @NotNull
    @Updatable
    private List<CookingPlaceType> cookingPlaceTypes = new ArrayList<>();

    protected SalePoint() {
    }

    public SalePoint(Guid id, String name) {
        super(id, name);
    }

    public String getSalePointId() {
        return salePointId;
    }

    public void setSalePointId(String salePointId) {
        this.salePointId = salePointId;
    }

    public List<CookingPlaceType> getCookingPlaceTypes() {
        // Returns the stored list itself, not a copy, so changes made through it bypass
        // addCookingPlaceType.
        return cookingPlaceTypes;
    }

    public void addCookingPlaceType(CookingPlaceType cookingPlaceType) {
        // Duplicates are appended as they come, and update() runs after the list changes.
        cookingPlaceTypes.add(cookingPlaceType);
        update();
    }

    @Override
    public void onAfterSaved() {
        BackEvents.fireSalePointCreated(this);
    }

    @Override
    public void onAfterUpdated() {
        BackEvents.fireSalePointUpdated(this);
    }

    @Override
    public void onAfterDeleted() {
        BackEvents.fireSalePointDeleted(this, true);
    }
}
