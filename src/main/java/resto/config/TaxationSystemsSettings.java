/*
 * Embedded settings that choose taxation systems. There is one general system, plus maps keyed by
 * order type, by cooking place type, and by both together. Prepayment has its own general system
 * and its own order-type map. Two flags select lookup by order type or by cooking place type.
 * equals and hashCode both cover all nine fields, so instances with equal values compare equal and
 * hash alike.
 */
package resto.config;

import com.google.common.collect.Maps;

import java.util.Map;

import org.hibernate.validator.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.back.sales.OrderType;
import resto.db.DataClassEntityField;
import resto.db.DefaultBool;
import resto.db.DefaultNull;
import resto.db.Updatable;
import resto.front.print.TaxationSystem;

@DataClassEntityField
public class TaxationSystemsSettings {

    @Updatable
    @DefaultBool(false)
    boolean isTaxationSystemByOrderType;

    @Updatable
    @DefaultBool(false)
    boolean isTaxationSystemByCookingPlaceType;

    /**
     * This is a nested lookup keyed first by cooking place type, then by order type within it.
     */
    @Updatable
    @NotNull
    @org.jetbrains.annotations.NotNull
    private Map<CookingPlaceType, Map<OrderType, TaxationSystem>> taxSystemsByOrderTypeAndCookingPlaceType = Maps.newHashMap();

    @Updatable
    @NotNull
    @org.jetbrains.annotations.NotNull
    private Map<OrderType, TaxationSystem> taxSystemsByOrderType = Maps.newHashMap();

    @Updatable
    @NotNull
    @org.jetbrains.annotations.NotNull
    private Map<CookingPlaceType, TaxationSystem> taxSystemsByCookingPlaceType = Maps.newHashMap();

    @Updatable
    @DefaultNull
    @Nullable
    private TaxationSystem taxationSystem;// общая СНО

    @Updatable
    @NotNull
    @org.jetbrains.annotations.NotNull
    private Map<OrderType, TaxationSystem> taxSystemsByOrderTypeForPrepay = Maps.newHashMap();

    @Updatable
    @DefaultNull
    @Nullable
    private TaxationSystem taxationSystemForPrepay;// общая СНО для предоплаты

    @Updatable
    @DefaultBool(false)
    private boolean isManuallySelectionTaxationSystemForPrepay;

    @SuppressWarnings("RedundantIfStatement")
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // The getClass comparison means an instance of a subclass never equals an instance of this
        // class.
        if (o == null || getClass() != o.getClass()) return false;

        TaxationSystemsSettings that = (TaxationSystemsSettings) o;

        if (isManuallySelectionTaxationSystemForPrepay != that.isManuallySelectionTaxationSystemForPrepay) return false;
        if (isTaxationSystemByCookingPlaceType != that.isTaxationSystemByCookingPlaceType) return false;
        if (isTaxationSystemByOrderType != that.isTaxationSystemByOrderType) return false;
        // Maps are compared by content. Their non-null initializers let equals call equals on them
        // without a null check.
        if (!taxSystemsByCookingPlaceType.equals(that.taxSystemsByCookingPlaceType)) return false;
        if (!taxSystemsByOrderType.equals(that.taxSystemsByOrderType)) return false;
        if (!taxSystemsByOrderTypeAndCookingPlaceType.equals(that.taxSystemsByOrderTypeAndCookingPlaceType))
            return false;
        if (!taxSystemsByOrderTypeForPrepay.equals(that.taxSystemsByOrderTypeForPrepay)) return false;
        // The two single systems are compared with != rather than equals, so two nulls count as
        // equal.
        if (taxationSystem != that.taxationSystem) return false;
        if (taxationSystemForPrepay != that.taxationSystemForPrepay) return false;

        return true;
    }

    @Override
    public int hashCode() {
        // Each step multiplies by 31 and adds the next field's hash. For example, with both flags
        // true the result is 1, then 31*1+1 = 32, before the map hashes are added.
        int result = (isTaxationSystemByOrderType ? 1 : 0);
        result = 31 * result + (isTaxationSystemByCookingPlaceType ? 1 : 0);
        result = 31 * result + taxSystemsByOrderTypeAndCookingPlaceType.hashCode();
        result = 31 * result + taxSystemsByOrderType.hashCode();
        result = 31 * result + taxSystemsByCookingPlaceType.hashCode();
        result = 31 * result + (taxationSystem != null ? taxationSystem.hashCode() : 0);
        result = 31 * result + taxSystemsByOrderTypeForPrepay.hashCode();
        result = 31 * result + (taxationSystemForPrepay != null ? taxationSystemForPrepay.hashCode() : 0);
        result = 31 * result + (isManuallySelectionTaxationSystemForPrepay ? 1 : 0);
        return result;
    }
}
