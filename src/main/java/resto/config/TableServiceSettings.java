/*
 * An embedded set of updatable table-service options: three boolean flags that default to false
 * and a maximum course number that defaults to 4, with each field initializer matching its
 * declared default.
 */
package resto.config;

import resto.db.DataClassEntityField;
import resto.db.DefaultBool;
import resto.db.DefaultNumber;
import resto.db.Updatable;

@DataClassEntityField
public class TableServiceSettings {

    @Updatable
    @DefaultBool(false)
    private boolean clientCardBindingMode = false;

    @Updatable
    @DefaultBool(false)
    private boolean servicePrintAdditionalCheque = false;

    @Updatable
    @DefaultBool(false)
    private boolean showReservesNotification = false;

    @Updatable
    @DefaultNumber(4)
    private int maxCourseNumber = 4;
}
