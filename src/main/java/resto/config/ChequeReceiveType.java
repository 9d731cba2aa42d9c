/*
 * Lists how a receipt reaches the guest: printed, asked for at payment, or sent by email.
 */
package resto.config;

import resto.db.DataClassEntityField;
import resto.localization.enums.LocalizableName;

@DataClassEntityField
public enum ChequeReceiveType implements LocalizableName {
    PRINT("Печать чека"),
    REQUEST_ON_PAY("Запрос способа при оплате"),
    EMAIL("Отправка на email");

    ChequeReceiveType(String name) { }

}
