/*
 * Result of locking a card; it prints the operation number and the host time converted to local
 * time, and it asks for a signature line.
 */
package resto.front.card_processing.plastek;

import resto.db.DataClass;
import resto.front.card_processing.ChequePrintHelper;

@DataClass
public class PlastekLockCardResult extends PlastekOperationTaskResult {

    protected PlastekLockCardResult() {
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
