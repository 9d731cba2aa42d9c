/*
 * A named numeric setting with a kind, a current value and optional lower and upper bounds; the
 * value starts at zero and either bound may be null.
 */
package resto.devices.agent;

import java.math.BigDecimal;

import org.hibernate.validator.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.db.ConstructorWithoutArgs;
import resto.db.DataClassEntityField;
import resto.db.DefaultNumber;
import resto.db.Updatable;

/**
 * See {@link ExternalDeviceSetting}
 */
@DataClassEntityField
public class ExternalDeviceNumberSetting extends ExternalDeviceSetting {
    /**
     * Because equality is inherited, the kind, value and bounds never decide whether two number
     * settings match.
     */
    @Updatable
    @NotNull
    @org.jetbrains.annotations.NotNull
    private ExternalDeviceNumberSettingKind settingKind;
    @Updatable
    @DefaultNumber(0)
    private BigDecimal value = BigDecimal.ZERO;
    @Updatable
    @Nullable
    private BigDecimal minValue;
    @Updatable
    @Nullable
    private BigDecimal maxValue;

    @ConstructorWithoutArgs(publicInSharp = true)
    protected ExternalDeviceNumberSetting() {
        settingKind = null;
    }
}
