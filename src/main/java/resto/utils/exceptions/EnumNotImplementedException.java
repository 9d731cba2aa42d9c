/*
 * Exception for an unhandled enum constant, with a message such as "Enum value not implemented:
 * com.x.Color.RED", or a fixed text for null.
 */
package resto.utils.exceptions;

import org.jetbrains.annotations.Nullable;

import resto.RestoException;

/**
 * Обработка значения перечисления не реализована (ветка default в switch).
 */
public class EnumNotImplementedException extends RestoException {

    public EnumNotImplementedException(@Nullable Enum<?> value) {
        super(value == null
                ? "Enum value not implemented: null"
                : String.format("Enum value not implemented: %s.%s", value.getDeclaringClass().getName(), value.name()));
    }
}
