/*
 * Updatable holder pairing a possibly null CashDrawerDevice with an integer rank that starts at 0;
 * only the device has a getter.
 */
package resto.front.cashdrawer;

import resto.db.DataClassEntityField;
import resto.db.DefaultNull;
import resto.db.DefaultNumber;
import resto.db.Updatable;

@DataClassEntityField
public class CashDrawerHolder {

    @Updatable
    @DefaultNull
    CashDrawerDevice cashDrawerDevice;
    
    @Updatable
    @DefaultNumber(0)
    int rank = 0;

    public CashDrawerDevice getCashDrawerDevice() {
        return cashDrawerDevice;
    }
}
