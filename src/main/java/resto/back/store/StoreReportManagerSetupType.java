/*
 * Report kinds used as keys that separate stored layouts.
 */
package resto.back.store;

import resto.db.DataClassEntityField;

@DataClassEntityField
public enum StoreReportManagerSetupType {
    DISHESREPORT,
    COMMONREPORT,
    TRANSACTIONREPORT
}
