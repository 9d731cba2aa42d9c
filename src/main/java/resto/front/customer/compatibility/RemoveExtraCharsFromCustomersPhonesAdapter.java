/*
 * Normalises customer phone numbers on both upgrade and downgrade by stripping the characters
 * PhoneUtils treats as extra from each phone's phoneNumber. Both directions share one routine: it
 * walks the phones collection, rewrites only the numbers that contain such characters, and reports
 * whether any number changed.
 */
package resto.front.customer.compatibility;

import java.util.Collections;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

import org.jetbrains.annotations.NotNull;

import resto.db.upgrade.XMLValue;
import resto.replication.conversion.ModelChangeAdapter;
import resto.utils.PhoneUtils;

/**
 * Процессор удаления лишних символов из телефонов гостей
 */
public class RemoveExtraCharsFromCustomersPhonesAdapter implements ModelChangeAdapter {
    @Override
    @NotNull
    public Set<String> getDowngradeableClasses() {
        return Collections.singleton("Customer");
    }

    @Override
    @NotNull
    public Set<String> getUpgradeableClasses() {
        return Collections.singleton("Customer");
    }

    @Override
    public boolean upgrade(@NotNull XMLValue customer) {
        return removeExtraCharsFromPhones(customer);
    }

    @Override
    public boolean downgrade(@NotNull XMLValue customer) {
        return removeExtraCharsFromPhones(customer);
    }


    private static boolean removeExtraCharsFromPhones(@NotNull XMLValue customer) {
        // A customer without a phones property reports no change.
        if (customer.tryGetProperty("phones") == null) {
            return false;
        }
        // The lambda cannot assign a local boolean, so the changed flag is kept in an
        // AtomicBoolean.
        AtomicBoolean result = new AtomicBoolean(false);

        customer.getProperty("phones").getCollectionValue().forEach(customerPhone -> {
            XMLValue phoneNumber = customerPhone.tryGetProperty("phoneNumber");

            // Missing or null phone numbers are skipped and do not set the flag.
            if (phoneNumber != null && !phoneNumber.isNull()) {
                String phoneNumberStr = phoneNumber.getStringValue();
                if (phoneNumberStr != null && PhoneUtils.isPhoneContainsExtraChars(phoneNumberStr)) {
                    phoneNumber.setStringValue(PhoneUtils.removeExtraCharsFromPhone(phoneNumberStr));
                    result.set(true);
                }
            }
        });
        // For example, two phones where only one needed cleaning still yield true.
        return result.get();
    }

    @Override
    @NotNull
    public String getChangeId() {
        return "RemoveExtraCharsFromCustomersPhonesAdapter";
    }
}
