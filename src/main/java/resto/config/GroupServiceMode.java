/*
 * Enumerates how a cash-register group serves guests: fast food, table service and a deprecated
 * third mode. Each constant carries a locale variant string, marked transient so it is not
 * persisted.
 */
package resto.config;

import javax.persistence.Transient;

import org.jetbrains.annotations.NotNull;

import resto.db.DataClassEntityField;
import resto.db.OldName;

/**
 * Тип обслуживания  в группе касс:
 * - Быстрый разнос
 * - Обыкновенный
 */
@DataClassEntityField
public enum GroupServiceMode {
    FAST_FOOD(""),
    TABLE_SERVICE(""),
    @OldName(value = "PETROLIUM")
    @Deprecated
    PETROLEUM("");

    @NotNull
    public String getLocaleVariant() {
        return localeVariant;
    }

    @Transient
    @NotNull
    private final String localeVariant;

    private GroupServiceMode(@NotNull String localeVariant) {
        this.localeVariant = localeVariant;
    }
}
