/*
 * Records whether a guest's personal data are present, anonymized or absent, each state with a
 * provided flag and a visibility flag.
 */
package resto.front.customer;

import resto.RestoException;
import resto.db.DataClassEntityField;
import resto.db.hibernate.type.EnumeratedAsString;

@DataClassEntityField
public enum PersonalDataStatus implements EnumeratedAsString {

    PROVIDED(true, true), // Данные есть
    ANONYMIZED(false, false), // Анонимизированы
    NONE(false, true); // Данных нет

    public static final int MAX_LENTGH = 10;

    private final boolean visible;

    private final boolean provided;

    /**
     * Arguments come provided first, then visible, so NONE is visible but not provided.
     */
    PersonalDataStatus(boolean provided, boolean visible) {
        // ANONYMIZED has exactly 10 characters, the current limit.
        if (name().length() > MAX_LENTGH) {
            throw RestoException.format("Too long name: %s.%s", getClass().getSimpleName(), name());
        }

        this.provided = provided;
        this.visible = visible;
    }

    public boolean isProvided() {
        return provided;
    }

    public boolean isVisible() {
        return visible;
    }
}
