/*
 * Enumerates three customer data transfer options, each constant given a Russian label: send, do
 * not send, or send and request new consent.
 */
package resto.chain.corporation;

import resto.db.DataClassEntityField;
import resto.localization.enums.LocalizableName;

@DataClassEntityField
public enum CustomerDataTransferType implements LocalizableName {
    SEND ("Передавать"),
    NOT_SEND ("Не передавать"),
    SEND_N_REQUEST ("Передавать и запрашивать новое согласие");

    CustomerDataTransferType(String name) {
    }
}
