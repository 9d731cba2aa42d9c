/*
 * A task that adds a reporting period, as two strings, to the device id and terminal settings
 * passed to PlastekTask; its result type is PlastekOperationsReportResult.
 */
package resto.front.card_processing.plastek;

import resto.db.ConstructorWithoutArgs;
import resto.db.DataClass;
import resto.db.Guid;

/**
 * Задача для запроса отчета по операциям Plastek за период.
 */
@DataClass
public class PlastekOperationsReportTask extends PlastekTask<PlastekOperationsReportResult> {

    /**
     * The times are plain strings passed through unparsed; neither their format nor
     * start-before-end order is checked here.
     */
    private String startTime;
    private String endTime;

    @ConstructorWithoutArgs(publicInSharp = true)
    protected PlastekOperationsReportTask() {
    }

    public PlastekOperationsReportTask(Guid deviceId, PlastekTerminalSettings terminalSettings, String startTime, String endTime) {
        super(deviceId, terminalSettings);
        this.startTime = startTime;
        this.endTime = endTime;
    }

    /** Время начала операций. */
    public String getStartTime() {
        return startTime;
    }

    /** Время окончания операций. */
    public String getEndTime() {
        return endTime;
    }
}
