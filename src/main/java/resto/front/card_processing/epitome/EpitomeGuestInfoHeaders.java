/*
 * Guest-information fields that EpitomeDriverSettings.headersToShow can select for display.
 */
package resto.front.card_processing.epitome;

import resto.db.DataClassEntityField;

@DataClassEntityField
public enum EpitomeGuestInfoHeaders {
    PROPERTY,
    ROOM_NUMBER,
    GUEST_NAME,
    ACCOUNT_NUMBER,
    BALANCE,
    ARRIVAL,
    DEPARTURE,
    GTD,
    COMPANY,
    VIP,
    CCTYPE,
    CC_EXP
}
