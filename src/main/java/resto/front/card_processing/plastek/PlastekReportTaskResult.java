/*
 * Base result for period reports. It holds the period's start and end as host-format strings and
 * prints each after PlastekDriver.convertHostDate, ending with a blank line. Subclasses can call
 * super.printBody and then append their own rows.
 */
package resto.front.card_processing.plastek;

import resto.db.DataClass;
import resto.front.card_processing.ChequePrintHelper;

@DataClass
public class PlastekReportTaskResult extends PlastekTaskResult {

    protected PlastekReportTaskResult() {
    }

    protected PlastekReportTaskResult(String startTime, String endTime) {
        this.startTime = startTime;
        this.endTime = endTime;
    }

    // дата начала периода отчета
    private String startTime;

    public String getStartTime() {
        return startTime;
    }

    // дата окончания периода отчета
    private String endTime;

    public String getEndTime() {
        return endTime;
    }

    @Override
    public void printBody(ChequePrintHelper helper) {
        helper.println("НАЧАЛО ПЕРИОДА: " + PlastekDriver.convertHostDate(getStartTime()));
        helper.println("КОНЕЦ ПЕРИОДА:  " + PlastekDriver.convertHostDate(getEndTime()));
        helper.println();
    }
}
