package resto.front.sessionSettings;

import resto.db.DataClassEntityField;
import resto.localization.enums.LocalizableName;

/**
 * Настройка проведения смены: доступность выполнения смены в зависимости от обещанного времени выполнения заказов.
 */
@DataClassEntityField
public enum CafeSessionClosePromisedDeliveryTimeSetup implements LocalizableName {

    /**
     * The options widen in scope: none, previous days only, then the current day plus previous
     * days.
     */
    DONT_CHECK("Не проверять"),
    CHECK_PREVIOUS_OPER_DAY("Проверять за прошлые дни"),
    CHECK_CURRENT_OPER_DAY("Проверять за текущий день и прошлые дни");

    /**
     * The label argument is not kept.
     */
    private CafeSessionClosePromisedDeliveryTimeSetup(String name) {
    }

}
