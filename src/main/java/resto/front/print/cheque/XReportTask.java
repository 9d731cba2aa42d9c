/*
 * A cash register task asking the device with the given id to print an X-report, yielding a
 * CashRegisterResult.
 */
package resto.front.print.cheque;

import resto.db.DataClass;
import resto.db.Guid;

/**
 * "Таск" для печати X-отчета.
 */
@DataClass
public class XReportTask extends CashRegisterTask<CashRegisterResult> {
	
	@SuppressWarnings("UnusedDeclaration")
	protected XReportTask() {
	}

	public XReportTask(Guid deviceId) {
		super(deviceId);
	}	
}
