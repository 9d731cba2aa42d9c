/*
 * Holds a payment identifier and name as an embedded data field, with empty strings declared as
 * the default for both.
 */
package resto.devices;

import org.hibernate.validator.NotNull;

import resto.db.ConstructorWithoutArgs;
import resto.db.DataClassEntityField;
import resto.db.DefaultString;

@DataClassEntityField
public class FiscalRegisterPaymentItem {
    @NotNull
    @DefaultString("")
    @org.jetbrains.annotations.NotNull
    private String paymentId = null;

    @NotNull
    @DefaultString("")
    @org.jetbrains.annotations.NotNull
    private String paymentName = null;

    @ConstructorWithoutArgs
    protected FiscalRegisterPaymentItem() {
    }

}
