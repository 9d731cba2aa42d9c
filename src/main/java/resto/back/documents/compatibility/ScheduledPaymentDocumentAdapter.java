/*
 * Model change adapter for ScheduledPaymentRequest and ScheduledPayment that writes a fixed
 * paymentType string into the entity's XML: one value on upgrade and another on downgrade. Both
 * directions overwrite whatever paymentType held and always return true.
 */
package resto.back.documents.compatibility;

import com.google.common.collect.Sets;

import java.util.Set;

import org.jetbrains.annotations.NotNull;

import resto.db.upgrade.XMLValue;
import resto.replication.conversion.ModelChangeAdapter;

/**
 * <p> Заполняет поле paymentType: SCHEDULED_OUTGOING_PAYMENT при повышении версии,
 * SCHEDULED_OUTCOME_PAYMENT при понижении. </p>
 */
public class ScheduledPaymentDocumentAdapter implements ModelChangeAdapter {

    @Override
    @NotNull
    public Set<String> getDowngradeableClasses() {
        // A new mutable set is built on every call.
        return Sets.newHashSet("ScheduledPaymentRequest",
                "ScheduledPayment"
        );
    }

    @Override
    @NotNull
    public Set<String> getUpgradeableClasses() {
        return Sets.newHashSet("ScheduledPaymentRequest",
                "ScheduledPayment"
        );
    }

    @Override
    public boolean upgrade(@NotNull XMLValue entity) {
        // The value is set regardless of what the entity held before, so an upgrade maps every
        // existing paymentType to the same string.
        XMLValue property = entity.tryCreateProperty("paymentType");
        property.setStringValue("SCHEDULED_OUTGOING_PAYMENT");
        return true;
    }

    @Override
    public boolean downgrade(@NotNull XMLValue entity) {
        XMLValue property = entity.tryCreateProperty("paymentType");
        property.setStringValue("SCHEDULED_OUTCOME_PAYMENT");
        return true;
    }

    @Override
    @NotNull
    public String getChangeId() {
        return "ScheduledPaymentDocumentAdapter";
    }
}
