/*
 * Encashment options applied when a cash register is closed: partial encashment, full encashment
 * followed by a pay-in, or automatic encashment followed by a pay-in.
 */
package resto.front.sessionSettings;

import resto.db.DataClassEntityField;
import resto.localization.enums.LocalizableName;

/**
 * Настройка закрытия кассы: действие Инкассация
 */
@DataClassEntityField
public enum CashRegisterCloseEncashmentSetup implements LocalizableName {

	/**
	 * Declared first, so its ordinal() is 0.
	 */
	PARTIAL("Частичная инкассация"),
	FULLANDPAYIN("Полная инкассация + внесение"),
	AUTOANDPAYIN("Автоинкассация + внесение");

    private CashRegisterCloseEncashmentSetup(String name) {
    }

}
