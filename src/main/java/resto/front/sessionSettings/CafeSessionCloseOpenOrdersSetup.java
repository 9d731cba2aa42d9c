/*
 * Options for handling still-open orders when a cafe session closes: carry them all over, close
 * them all, or let the manager decide.
 */
package resto.front.sessionSettings;

import resto.db.DataClassEntityField;
import resto.db.OldName;
import resto.localization.enums.LocalizableName;

/**
 * Настройка закрытия ДС касса: действие с открытыми заказами
 */
@DataClassEntityField
@OldName("CafesSessionCloseOpenOrdersSetup")
public enum CafeSessionCloseOpenOrdersSetup implements LocalizableName {

	TRANSFER_ALL("Все переносить"),
	CLOSE_ALL("Все закрывать"),
	/**
	 * The default that CafeSessionSettings assigns to openOrdersSetup.
	 */
	MANAGER("На усмотрение менеджера");

    private CafeSessionCloseOpenOrdersSetup(String name) {
    }

}
