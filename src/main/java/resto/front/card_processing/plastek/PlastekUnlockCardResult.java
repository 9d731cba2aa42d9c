/*
 * Reply to unlocking a card. The receipt shows only the operation number and the host date, and
 * printSignature returns true where the base PlastekTaskResult returns false.
 */
package resto.front.card_processing.plastek;

import resto.db.DataClass;
import resto.front.card_processing.ChequePrintHelper;

@DataClass
public class PlastekUnlockCardResult extends PlastekOperationTaskResult {

    protected PlastekUnlockCardResult() {
    }

    @Override
    public void printBody(ChequePrintHelper helper) {
        helper.println("НОМЕР ОПЕРАЦИИ: " + getTransactionId());

        helper.println("ДАТА ХОСТА: " + PlastekDriver.convertHostDate(getOperationTime()));
    }

    @Override
    public boolean printSignature(ChequePrintHelper helper) {
        return true;
    }
}
