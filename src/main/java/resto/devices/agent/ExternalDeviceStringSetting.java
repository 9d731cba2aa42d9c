/*
 * A named text setting with a value and a maximum length; the length is 255 both by its
 * initializer and by its annotated default.
 */
package resto.devices.agent;

import resto.db.ConstructorWithoutArgs;
import resto.db.DataClass;
import resto.db.DefaultNumber;
import resto.db.Updatable;

/**
 * See {@link ExternalDeviceSetting}
 */
@DataClass
public class ExternalDeviceStringSetting extends ExternalDeviceSetting {
    @Updatable
    private String value;
    @Updatable
    @DefaultNumber(255)
    private int maxLength = 255;

    @ConstructorWithoutArgs(publicInSharp = true)
    protected ExternalDeviceStringSetting() {}
}
