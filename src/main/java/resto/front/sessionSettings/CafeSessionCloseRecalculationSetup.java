/*
 * Two-way choice of whether a recount is required before the session can be completed.
 */
package resto.front.sessionSettings;

import resto.db.DataClassEntityField;
import resto.db.OldName;
import resto.localization.enums.LocalizableName;

/**
 * Настройка проведения смены: требование пересчета
 */
@DataClassEntityField
@OldName("CafesSessionCloseRecalculationSetup")
public enum CafeSessionCloseRecalculationSetup implements LocalizableName {

	/**
	 * Default for recalculationSetup in CafeSessionSettings.
	 */
	REQUIRED("Обязательно"),
	NOT_REQUIRED("Не требуется");

    private CafeSessionCloseRecalculationSetup(String name) {
    }

}
