/*
 * Lists the transport protocol choices: the default, UDP or TCP, each with a display text.
 */
package resto.pbx;

import resto.db.DataClassEntityField;
import resto.localization.enums.LocalizableName;

@DataClassEntityField
public enum TransportProtocol implements LocalizableName {

    NONE("По умолчанию"),
    UDP("UDP"),
    TCP("TCP");

    TransportProtocol(String name) {

    }
}
