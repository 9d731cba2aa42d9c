package resto.utils;

/**
 * Результат сравнения двух пин-кодов.
 */
public enum PinCodeComparatorResult {
    /** Пин-коды совпадают. */
    PIN_CODES_EQUALS,
    /** Один пин-код является началом другого. */
    PART_OF_PIN_CODES_EQUALS,
    /** Пин-коды различны. */
    PIN_CODES_DIFFERENT
}
