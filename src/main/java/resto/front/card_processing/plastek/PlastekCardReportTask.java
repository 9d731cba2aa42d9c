/*
 * Carries the parameters of a Plastek card report request: the card number and the start and end
 * of the period. The device id and terminal settings go to PlastekTask. The task is typed to
 * PlastekCardReportResult, the result that prints the list of operations.
 */
package resto.front.card_processing.plastek;

import resto.db.ConstructorWithoutArgs;
import resto.db.DataClass;
import resto.db.Guid;

/**
 * Задача для запроса отчета по Plastek-картам.
 */
@DataClass
public class PlastekCardReportTask extends PlastekTask<PlastekCardReportResult> {

    private String cardNumber;
    /**
     * Both period bounds are kept exactly as the strings given, with no parsing or range check
     * here.
     */
    private String startTime;
    private String endTime;

    @ConstructorWithoutArgs(publicInSharp = true)
    protected PlastekCardReportTask() {
    }

    public PlastekCardReportTask(Guid deviceId, PlastekTerminalSettings terminalSettings, String cardNumber, String startTime, String endTime) {
        super(deviceId, terminalSettings);
        this.cardNumber = cardNumber;
        this.startTime = startTime;
        this.endTime = endTime;
    }

    /** Номер карты. */
    public String getCardNumber() {
        return cardNumber;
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
