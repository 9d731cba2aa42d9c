/*
 * A named, labelled setting holding one updatable flag that defaults to false; equality still
 * compares only the inherited name and label.
 */
package resto.devices.agent;

import resto.db.ConstructorWithoutArgs;
import resto.db.DataClass;
import resto.db.DefaultBool;
import resto.db.Updatable;

/**
 * See {@link ExternalDeviceSetting}
 */
@DataClass
public class ExternalDeviceBooleanSetting extends ExternalDeviceSetting {
    @Updatable
    @DefaultBool(false)
    private boolean value;

    @ConstructorWithoutArgs(publicInSharp = true)
    protected ExternalDeviceBooleanSetting() {}
}
