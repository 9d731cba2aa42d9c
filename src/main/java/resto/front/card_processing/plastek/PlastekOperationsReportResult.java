/*
 * Prints each host operation as a block. The first line holds the local time and the operation
 * label, the next holds the card number and transaction id. The sum follows only for codes in the
 * sum set, then the balance. A total count of rows closes the report.
 */
package resto.front.card_processing.plastek;

import java.util.List;

import org.hibernate.validator.NotNull;

import resto.db.DataClass;
import resto.front.card_processing.ChequePrintHelper;

@DataClass
public class PlastekOperationsReportResult extends PlastekReportTaskResult {

    @NotNull
	private List<PlastekOperationsReportItem> report;

    protected PlastekOperationsReportResult() {
    }

    public List<PlastekOperationsReportItem> getReport() {
        return report;
    }

    @Override
    public void printBody(ChequePrintHelper helper) {
        // The parent header is printed first, before the report title.
        super.printBody(helper);

        helper.printTitle("ПОДАРОЧНАЯ КАРТА");

        helper.println();
        // The list is iterated directly. An empty list prints only the title and a total of zero.
        for (final PlastekOperationsReportItem item : report) {
            helper.println(helper.alignWidth(
                PlastekDriver.convertHostDate(item.getOperationTime()),
                PlastekDriver.getOperationName(item.getOperationType()),
                helper.getFont2Width()
            ));
            helper.println(
                item.getCardNumber() + " " +
                item.getTransactionId());
            // For operation code 4 the sum line is skipped; for code 2 it is printed.
            if(PlastekDriver.isOperationSum(item.getOperationType())) {
                helper.println("СУММА:  " + ChequePrintHelper.formatSum(item.getSum()));
            }
            helper.println("БАЛАНС: " + ChequePrintHelper.formatSum(item.getBalance()));
            helper.println();
        }
        helper.println("<f1>ИТОГО ОПЕРАЦИЙ: " + report.size() + "<f2>");
    }
}
