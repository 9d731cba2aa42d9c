/*
 * Result of opening a session; it prints the transaction id as the session number and the host
 * time in local time.
 */
package resto.front.card_processing.plastek;

import resto.db.DataClass;
import resto.front.card_processing.ChequePrintHelper;

@DataClass
public class PlastekOpenSessionResult extends PlastekOperationTaskResult {

	protected PlastekOpenSessionResult() {
	}

    @Override
    public void printBody(ChequePrintHelper helper) {
        helper.println("НОМЕР СМЕНЫ: "+getTransactionId());
        helper.println("ДАТА ХОСТА: "+PlastekDriver.convertHostDate(getOperationTime()));
    }
}
