/*
 * Makes the user's ediSystem property non-empty for newer model versions and reverses that for
 * older ones. Upgrade fills a missing or null property with the predefined unspecified system's
 * id. Downgrade clears the property only when it holds exactly that id, so users pointing at any
 * other system keep their value in both directions.
 */
package resto.edi.compatibility;

import java.util.Collections;
import java.util.Set;

import org.jetbrains.annotations.NotNull;

import resto.db.PredefinedGuids;
import resto.db.upgrade.XMLValue;
import resto.replication.conversion.ModelChangeAdapter;

/**
 * При обновлении заполняет пустую EDI-систему пользователя значением UNSPECIFIED_EDI_SYSTEM,
 * при понижении версии снова очищает её.
 *
 */
public class UserEdiSystemNotNullAdapter implements ModelChangeAdapter {
    /**
     * The single class name User is both upgraded and downgraded.
     */
    private static final Set<String> CLASS = Collections.singleton("User");
    private static final String CHANGE_ID = "UserEdiSystemNotNullAdapter";
    private static final String EDI_SYSTEM_VALUE_NAME = "ediSystem";

    @NotNull
    @Override
    public Set<String> getDowngradeableClasses() {
        return CLASS;
    }

    @NotNull
    @Override
    public Set<String> getUpgradeableClasses() {
        return CLASS;
    }

    @NotNull
    @Override
    public String getChangeId() {
        return CHANGE_ID;
    }

    @Override
    public boolean upgrade(@NotNull XMLValue user) {
        // A null result means the property is absent, so it has to be created before a value can
        // be set.
        XMLValue ediSystem = user.tryGetProperty(EDI_SYSTEM_VALUE_NAME);
        if (ediSystem == null) {
            user.tryCreateProperty(EDI_SYSTEM_VALUE_NAME).setGuidValue(PredefinedGuids.EDI_SYSTEM_UNSPECIFIED_API_GUID.getId());
            return true;
        }
        else if(ediSystem.isNull()) {
            ediSystem.setGuidValue(PredefinedGuids.EDI_SYSTEM_UNSPECIFIED_API_GUID.getId());
            return true;
        }
        return false;
    }

    @Override
    public boolean downgrade(@NotNull XMLValue user) {
        XMLValue ediSystem = user.tryGetProperty(EDI_SYSTEM_VALUE_NAME);
        // Both null checks guard the equals call; a user whose ediSystem holds the Kontur id
        // returns false and is untouched.
        if (ediSystem != null &&
                ediSystem.getGuidValue() != null &&
                ediSystem.getGuidValue().equals(PredefinedGuids.EDI_SYSTEM_UNSPECIFIED_API_GUID.getId())) {
            // The property is set to null rather than removed, so after an upgrade and downgrade a
            // property that was originally absent remains present but null.
            ediSystem.setGuidValue(null);
            return true;
        }
        return false;
    }
}
