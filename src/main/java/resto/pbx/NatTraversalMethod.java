/*
 * Lists the ways to get through NAT: automatic choice using ICE, STUN, TURN, or just the local IP
 * address, each constant with a Russian display text.
 */
package resto.pbx;

import resto.db.DataClassEntityField;
import resto.localization.enums.LocalizableName;

@DataClassEntityField
public enum NatTraversalMethod implements LocalizableName {

    AUTO("Автоматически определять режим прохождения с помощью ICE"),
    STUN("STUN"),
    TURN("TURN"),
    NONE("Локальный IP адрес");

    NatTraversalMethod(String name) {

    }
}
