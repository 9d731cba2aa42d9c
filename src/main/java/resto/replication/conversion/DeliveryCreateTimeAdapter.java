/*
 * Gives Delivery entities a createTime on upgrade, taking it from the date properties the delivery
 * already has, or from the current time when it has none; downgrade changes nothing.
 */
package resto.replication.conversion;

import com.google.common.collect.Lists;

import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.Set;

import org.jetbrains.annotations.NotNull;

import resto.db.upgrade.XMLValue;
import resto.utils.Functions;

public class DeliveryCreateTimeAdapter implements ModelChangeAdapter {
    /**
     * Candidate timestamps for createTime; their order does not matter because they are passed
     * together to Functions.min.
     */
    private static final String[] DATE_PROPERTIES = new String[] {
        "date",
        "confirmTime",
        "printTime",
        "cookingStartedTime",
        "billTime",
        "sendTime",
        "actualTime",
        "closeTime",
        "cancelTime"
    };
    private static final String CREATE_TIME = "createTime";

    @NotNull
    @Override
    public Set<String> getDowngradeableClasses() {
        return Collections.emptySet();
    }

    @NotNull
    @Override
    public Set<String> getUpgradeableClasses() {
        return Collections.singleton("Delivery");
    }

    @NotNull
    @Override
    public String getChangeId() {
        return "DeliveryCreateTimeAdapter";
    }

    @Override
    public boolean upgrade(@NotNull XMLValue delivery) {
        // An existing createTime is kept, so running the upgrade again returns false and leaves
        // the value unchanged.
        if (delivery.containsProperty(CREATE_TIME)) {
            return false;
        }
        final Collection<Date> existingDates = Lists.newArrayList();
        for (String propertyName : DATE_PROPERTIES) {
            final XMLValue property = delivery.tryGetProperty(propertyName);
            // Properties that are absent, or present but null, are skipped, so getDateValue is
            // called only on real values.
            if (property != null && !property.isNull()) {
                existingDates.add(property.getDateValue());
            }
        }
        // With no dates at all, the time of conversion is used.
        final Date createTime = existingDates.isEmpty() ? new Date() : Functions.min(existingDates);
        delivery.createProperty(CREATE_TIME).setDateValue(createTime);
        return true;
    }

    @Override
    public boolean downgrade(@NotNull XMLValue entity) {
        return false;
    }
}
