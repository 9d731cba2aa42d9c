/*
 * Result of closing a Plastek session. It carries the shift number and prints the shift, the
 * operation number and the host date as the cheque body.
 */
package resto.front.card_processing.plastek;

import resto.db.DataClass;
import resto.front.card_processing.ChequePrintHelper;

/**
 * Результат выполнения задачи закрытия сессии.
 */
@DataClass
public class PlastekCloseSessionResult extends PlastekOperationTaskResult {

    private int shiftId;

    protected PlastekCloseSessionResult() {
    }

    /** Номер смены. */
    public int getShiftId() {
        return shiftId;
    }

    @Override
    public void printBody(ChequePrintHelper h) {
        // Overrides the body without calling super.printBody, so these three lines make up the
        // whole body.
        h.println("НОМЕР СМЕНЫ: " + getShiftId());
        h.println("НОМЕР ОПЕРАЦИИ: " +  getTransactionId());
        h.println("ДАТА ХОСТА: " + PlastekDriver.convertHostDate(getOperationTime()));
    }
}
