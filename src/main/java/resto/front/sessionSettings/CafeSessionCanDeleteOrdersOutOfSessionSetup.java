package resto.front.sessionSettings;

import resto.db.DataClassEntityField;
import resto.localization.enums.LocalizableName;

/**
 * Настройка проведения смены: возможность удаления "левых" заказов при завершении смены
 */
@DataClassEntityField
public enum CafeSessionCanDeleteOrdersOutOfSessionSetup implements LocalizableName {

	/**
	 * Values run from most to least restrictive; the constant names are what gets stored, so
	 * renaming them may break saved settings.
	 */
	NOT_ALLOWED("Запрещается"),
	WITHOUT_WRITEOFF_ONLY("Только заказы без списаний и оплаты"),
	ALL("Любые заказы без оплаты");

    /**
     * The label argument is discarded here; display text is obtained through LocalizableName.
     */
    private CafeSessionCanDeleteOrdersOutOfSessionSetup(String name) {
    }

}
