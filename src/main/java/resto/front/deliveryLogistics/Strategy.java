/*
 * Lists the two distribution strategies for when every courier is overloaded, each with a numeric
 * id.
 */
package resto.front.deliveryLogistics;

import resto.db.DataClassEntityField;
import resto.localization.enums.LocalizableName;

@DataClassEntityField
public enum Strategy implements LocalizableName {

    /**
     * Распределение согласно настройкам
     */
    DEFAULT(0, "Распределение согласно настройкам"),

    /**
     * Распределение с овербукингом
     */
    OVERBOOKING(1, "Распределение с овербукингом");

    private int id;

    /**
     * Only the id is stored. The name argument is not kept in any field.
     */
    Strategy(int id, String name) {
        this.id = id;
    }

    public int getId() {
        return id;
    }
}
