/*
 * A cash register task carrying text to print on the device with the given id, answered with an
 * AgentOkResult.
 */
package resto.front.print.cheque;

import resto.db.DataClass;
import resto.db.Guid;
import resto.devices.agent.AgentOkResult;

/**
 * "Таск" для печати чека.
 */
@DataClass
public class PrintTextTask extends CashRegisterTask<AgentOkResult> {

	/**
	 * Текст для печати.
	 */
	protected String text;

	@SuppressWarnings("UnusedDeclaration")
	protected PrintTextTask() {
	}

	public PrintTextTask(Guid deviceId, String text) {
		super(deviceId);
		this.text = text;
	}	
}
