/*
 * Describes one payment type on a fiscal register: its id, name and whether its description can be
 * configured.
 */
package resto.devices;

import resto.db.DataClassEntityField;
import resto.db.DefaultBool;
import resto.db.DefaultString;

@DataClassEntityField
public class FiscalRegisterPaymentTypeInfo {

    @DefaultString("")
    private String registerId = "";

    @DefaultString("")
    private String registerName = "";

    @DefaultBool(false)
    private boolean canConfigureDescription;
}
