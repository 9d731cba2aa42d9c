package resto.front.upgrade.report;

import org.jetbrains.annotations.NotNull;

import resto.RestoException;
import resto.db.DataClassEntityField;
import resto.db.hibernate.type.EnumeratedAsString;
import resto.localization.LocalizationUtil;
import resto.localization.enums.LocalizableName;

/**
 * Состояние терминала с точки зрения обновления.
 */
@DataClassEntityField
public enum TerminalUpgradeStatus implements LocalizableName, EnumeratedAsString {

    /** Не готов к обновлению */
    NOT_READY,

    /** Готов к ручному обновлению */
    READY_FOR_MANUAL,

    /** Может обновиться автоматически */
    READY_FOR_AUTO,

    /** Автоматическое обновление заблокировано */
    LOCKED_FOR_AUTO;

    /**
     * Column length for the stored name; a constant added with a longer name fails on class
     * initialisation.
     */
    public static final int MAX_LENGTH = 20;

    /**
     * Runs once per constant at class initialisation, so a name longer than MAX_LENGTH makes the
     * whole enum fail to load.
     */
    TerminalUpgradeStatus() {
        if (name().length() > MAX_LENGTH) {
            throw RestoException.format("Name too long: %d", name().length());
        }
    }

    /**
     * Локализованное имя перечисления
     */
    @NotNull
    public String getEnumName() {
        return LocalizationUtil.getEnumName(this);
    }
}
