package resto.front.currency;

import resto.db.DataClass;

/**
 * Range of decimal places for showing a rate: 0 to 4.
 */
@DataClass
public enum CurrencyServerConstants {
    /** Минимально возможная точность представления курса валюты */
    MIN_DISPLAY_PRECISION(0),
    /** Максимально возможная точность представления курса валюты */
    MAX_DISPLAY_PRECISION(4);

    private int precision;

    CurrencyServerConstants(int precision) {
        this.precision = precision;
    }

    public int getPrecision() {
        return precision;
    }
}
