/*
 * Read-only holder of a start date and an integer period; this class provides no setter or public
 * constructor to fill them.
 */
package resto.chain.production;

import java.util.Date;

import resto.db.DataClass;

@DataClass
public class PeriodModeParams {
    private Date dateStart;
    private int period;

    protected PeriodModeParams() {
    }

    public Date getDateStart() {
        return dateStart;
    }

    public int getPeriod() {
        return period;
    }
}
