/*
 * One choice of a custom enum setting, with a name, a label and a default flag that starts false.
 */
package resto.devices.agent;

import resto.db.DataClassEntityField;
import resto.db.DefaultBool;
import resto.db.Updatable;

/**
 * See {@link ExternalDeviceCustomEnumSetting}
 */
@DataClassEntityField
public class ExternalDeviceCustomEnumSettingValue {
    @Updatable
    private String name;
    @Updatable
    private String label;

    @Updatable
    @DefaultBool(false)
    private boolean isDefault;
}
