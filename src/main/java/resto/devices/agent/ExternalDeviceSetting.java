/*
 * Base for the named, labelled settings of an external device. Two settings are equal only when
 * they are of the exact same class and share name and label, so subclass values never count, and
 * the hash is built from the same two fields.
 */
package resto.devices.agent;

import java.util.Objects;

import org.jetbrains.annotations.NotNull;

import resto.db.DataClassEntityField;
import resto.db.Updatable;

/**
 * Base of {@link ExternalDeviceBooleanSetting}, {@link ExternalDeviceNumberSetting}, {@link ExternalDeviceStringSetting}
 */
@DataClassEntityField
public abstract class ExternalDeviceSetting {
    /**
     * Имя параметра в рамках ресто
     */
    @Updatable
    @NotNull
    private String name;
    /**
     * Наименование параметра, отображаемое оператору
     */
    @Updatable
    @NotNull
    private String label;

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        ExternalDeviceSetting that = (ExternalDeviceSetting) o;
        return name.equals(that.name) &&
                label.equals(that.label);
    }

    @Override
    public int hashCode() {
        return Objects.hash(name, label);
    }
}
