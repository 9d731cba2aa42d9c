/*
 * Lists the repeat periods a scheduled task may have, each carrying an int that getField returns.
 */
package resto.config.scheduler;

import java.util.Calendar;

import resto.db.DataClassEntityField;
import resto.localization.enums.LocalizableName;

@DataClassEntityField
public enum ClosePeriodSchedulerPeriods implements LocalizableName {

    /**
     * NONE carries -1 and WEEKLY carries Calendar.WEEK_OF_YEAR.
     */
    NONE( "Без переодичности", -1 ), WEEKLY( "Еженедельно", Calendar.WEEK_OF_YEAR ), MONTHLY( "Ежемесячно", 2 );

    ClosePeriodSchedulerPeriods( String name, int field ) {
        this.field = field;
    }

    private int field;

    public int getField() {
        return field;
    }

}
