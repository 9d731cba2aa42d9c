/*
 * Shutdown behaviour once a session is completed: always shut down, never shut down, suggest
 * shutting down, or suggest not shutting down.
 */
package resto.front.sessionSettings;

import resto.db.DataClassEntityField;
import resto.db.OldName;
import resto.localization.enums.LocalizableName;

/**
 * Настройка завершения смены: режим выключения.
 */
@DataClassEntityField
@OldName("CafesSessionCloseShutdownSetup")
public enum CafeSessionCloseShutdownSetup implements LocalizableName {

	AWLWAYS_SHUTDOWN("Всегда выключать"),
	/**
	 * CafeSessionSettings begins with this constant, so by default the machine is not shut down.
	 */
	NEVER_SHUTDOWN("Никогда не выключать"),
	SUGGEST_SHUTDOWN("Предлагать выключать"),
    SUGGEST_NOT_SHUTDOWN("Предлагать не выключать");

    private CafeSessionCloseShutdownSetup(String name) {
    }

}
