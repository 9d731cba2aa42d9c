/*
 * Lists how a connection to the telephony server is kept alive: send no signals, or send periodic
 * REGISTER or OPTIONS requests, each constant with a Russian display text.
 */
package resto.pbx;

import resto.db.DataClassEntityField;
import resto.localization.enums.LocalizableName;

@DataClassEntityField
public enum KeepAliveMode implements LocalizableName {

    NONE("Не отправлять сигналы поддержания соединения"),
    REGISTER("Отправлять запрос REGISTER для поддержания соединения"),
    OPTIONS("Отправлять запрос OPTIONS для поддержания соединения");

    KeepAliveMode(String name) {

    }
}
