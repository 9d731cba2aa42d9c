/*
 * Lists the encashment choices applied when the cafe session closes: a full encashment, an amount
 * typed in by the user, or no encashment.
 */
package resto.front.sessionSettings;

import resto.db.DataClassEntityField;
import resto.db.OldName;
import resto.localization.enums.LocalizableName;

/**
 * Настройка закрытия ДС касса: действие Инкассация
 */
@DataClassEntityField
@OldName("CafesSessionCloseEncashmentSetup")
public enum CafeSessionCloseEncashmentSetup implements LocalizableName {

	/**
	 * CafeSessionSettings starts its encashmentSetup field at this constant.
	 */
	COMPLETE("Полная"),
	CUSTOM("Вводить изымаемую сумму"),
	NONE("Не производить");

    private CafeSessionCloseEncashmentSetup(String name) {
    }

}
