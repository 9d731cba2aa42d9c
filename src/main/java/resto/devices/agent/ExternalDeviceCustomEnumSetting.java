/*
 * A named setting offering a list of choices; it starts as a list with no values, and equality
 * ignores both fields, comparing only the inherited name and label.
 */
package resto.devices.agent;

import java.util.ArrayList;
import java.util.List;

import resto.db.ConstructorWithoutArgs;
import resto.db.DataClassEntityField;
import resto.db.Updatable;

/**
 * See {@link ExternalDeviceSetting}
 */
@DataClassEntityField
public class ExternalDeviceCustomEnumSetting extends ExternalDeviceSetting {
    @Updatable
    private boolean isList = true;
    @Updatable
    private List<ExternalDeviceCustomEnumSettingValue> values = new ArrayList<>();

    @ConstructorWithoutArgs(publicInSharp = true)
    protected ExternalDeviceCustomEnumSetting() {}
}
