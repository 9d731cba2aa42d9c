/*
 * Choices for what happens to employees' personal sessions when a cafe session closes: carry all
 * over, close all, close those outside the schedule, let the manager decide, or verify
 * attendances.
 */
package resto.front.sessionSettings;

import resto.db.DataClassEntityField;
import resto.db.OldName;
import resto.localization.enums.LocalizableName;

/**
 * Настройка закрытия ДС касса: действие с сессиями сотрудников Кафе
 */
@DataClassEntityField
@OldName("CafesSessionClosePersonalSessionsVerificationSetup")
public enum CafeSessionClosePersonalSessionsVerificationSetup implements LocalizableName {

	TRANSFER_ALL("Все переносить"),
	/**
	 * The value CafeSessionSettings starts with.
	 */
	CLOSE_ALL("Все закрывать"),
	CLOSE_OUT_SHEDULE("Закрывать вне расписания"),
	MANAGER("На усмотрение менеджера"),
    /**
     * Declared last, so its ordinal() is 4; a constant inserted before it would shift that number.
     */
    EMPLOYEE_ATTENDANCES("Верификация явок");

    private CafeSessionClosePersonalSessionsVerificationSetup(String name) {
    }

}
