/*
 * Model-change adapter for ServiceFee XML values that changes data only on downgrade. For the
 * predefined rounding-down fee, it moves the single service and discountType references into one
 * entry of a serviceByDiscountType map and deletes the two old fields. Upgrade leaves values
 * untouched, and so do other fee ids. Missing fields also leave the value untouched, with a
 * warning logged.
 */
package resto.front.compatibility;

import java.util.Collections;
import java.util.Objects;
import java.util.Set;

import org.jetbrains.annotations.NotNull;

import resto.db.Guid;
import resto.db.PredefinedGuids;
import resto.db.upgrade.XMLValue;
import resto.replication.conversion.ModelChangeAdapter;
import resto.utils.log4j.RestoLogger;

public class ServiceFeeFieldsConvertedToMapAdapter implements ModelChangeAdapter {
    private static final RestoLogger LOG = RestoLogger.getLogger();

    @Override
    @NotNull
    public Set<String> getDowngradeableClasses() {
        // Both directions are registered for the same single class name, ServiceFee.
        return Collections.singleton("ServiceFee");
    }

    @Override
    @NotNull
    public Set<String> getUpgradeableClasses() {
        return Collections.singleton("ServiceFee");
    }

    @Override
    public boolean upgrade(@NotNull XMLValue entity) {
        // Returns false without touching the value, so upgrade never converts anything.
        return false;
    }

    @Override
    public boolean downgrade(@NotNull XMLValue serviceFeeRounding) {
        // Every ServiceFee except the predefined rounding-down one is left as is.
        if (!PredefinedGuids.SERVICE_FEE_ROUNDING_DOWN_GUID.getId().equals(serviceFeeRounding.getId())) {
            return false;
        } else {
            XMLValue service = serviceFeeRounding.tryGetProperty("service");
            XMLValue discount = serviceFeeRounding.tryGetProperty("discountType");
            // Both references must be present and non-null before anything is changed, so a
            // partial value is never half-converted.
            if (service != null && !service.isNull()) {
                if (discount != null && !discount.isNull()) {
                    Guid serviceId = Objects.requireNonNull(service.getGuidValue());
                    Guid discountId = Objects.requireNonNull(discount.getGuidValue());
                    // The entry maps the discount-type id (k, typed as ServiceFeeDiscountType) to
                    // the service id (v, with no type name).
                    XMLValue serviceByDiscountType = serviceFeeRounding.getOrCreateProperty("serviceByDiscountType");
                    XMLValue key = serviceByDiscountType.createProperty("k");
                    key.setReferenceValue(discountId, "ServiceFeeDiscountType");
                    XMLValue value = serviceByDiscountType.createProperty("v");
                    value.setReferenceValue(serviceId, null);
                    // The old fields are removed only after both ids have been copied into the
                    // map, and true reports the change.
                    serviceFeeRounding.deleteProperty("service");
                    serviceFeeRounding.deleteProperty("discountType");
                    return true;
                } else {
                    // The warning logs the predefined rounding-down id, which in this branch
                    // equals the value's own id.
                    LOG.warn.format("Field discountType is not set for serviceFee: %s", new Object[]{PredefinedGuids.SERVICE_FEE_ROUNDING_DOWN_GUID.getId()});
                    return false;
                }
            } else {
                LOG.warn.format("Field service is not set for serviceFee: %s", new Object[]{PredefinedGuids.SERVICE_FEE_ROUNDING_DOWN_GUID.getId()});
                return false;
            }
        }
    }

    @Override
    @NotNull
    public String getChangeId() {
        return "ServiceFeeFieldsConvertedToMap";
    }
}
