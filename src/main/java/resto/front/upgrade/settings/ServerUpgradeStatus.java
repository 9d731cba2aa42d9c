package resto.front.upgrade.settings;

import org.jetbrains.annotations.NotNull;

import resto.db.DataClassEntityField;
import resto.localization.LocalizationUtil;
import resto.localization.enums.LocalizableDescription;
import resto.localization.enums.LocalizableName;

/** Стадии обновления сервера; порядок объявления задаёт порядок стадий (см. isGreaterOrEquals). */
@DataClassEntityField
public enum ServerUpgradeStatus implements LocalizableName, LocalizableDescription {
    /**
     * Adding, removing or reordering values changes the result of isGreaterOrEquals.
     */
    IDLE,
    BACKGROUND,
    FOREGROUND,
    LOCK,
    LOCK_SHUTDOWN;

    /**
     * Gets localized enum name of the item.
     * @return Localized enum name of the item
     */
    @NotNull
    public String getEnumName() {
        return LocalizationUtil.getEnumName(this);
    }

    /** Gets localized enum description of the item.
     * @return Localized enum description of the item
     */
    @NotNull
    public String getEnumDescription() {
        return LocalizationUtil.getEnumDescription(this);
    }

    /** @return true if this stage is the expected one or comes after it */
    public boolean isGreaterOrEquals(@NotNull ServerUpgradeStatus expectedStage) {
        // Compares declaration order, so LOCK.isGreaterOrEquals(FOREGROUND) is true and
        // IDLE.isGreaterOrEquals(BACKGROUND) is false.
        return ordinal() >= expectedStage.ordinal();
    }
}
