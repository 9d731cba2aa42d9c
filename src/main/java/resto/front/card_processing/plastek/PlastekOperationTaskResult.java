/*
 * Base for single-operation results, holding the host transaction id and the raw host time string
 * that subclasses print through convertHostDate.
 */
package resto.front.card_processing.plastek;

import resto.db.DataClass;

@DataClass
public class PlastekOperationTaskResult extends PlastekTaskResult {

	private String operationTime;
	private int transactionId;

	protected PlastekOperationTaskResult() {
	}

	public String getOperationTime() {
		return operationTime;
	}

	public int getTransactionId() {
		return transactionId;
	}
}
