/*
 * Holds the operations returned by a Plastek card report and prints them as a cheque body through
 * ChequePrintHelper. printBody lets the parent print its part first, then writes one block per
 * operation and finally a line with the operation count.
 */
package resto.front.card_processing.plastek;

import java.util.List;

import org.hibernate.validator.NotNull;

import resto.db.DataClass;
import resto.front.card_processing.ChequePrintHelper;

/**
 * Результат выполнения запроса отчета по Plastek-картам.
 */
@DataClass
public class PlastekCardReportResult extends PlastekReportTaskResult {

    @NotNull
    private List<PlastekCardReportItem> report;

    protected PlastekCardReportResult() {
    }

    /** Отчет (список операций). */
    public List<PlastekCardReportItem> getReport() {
        return report;
    }

    @Override
    public void printBody(ChequePrintHelper h) {
        super.printBody(h);
        // Each operation becomes one block: time and operation name aligned across the line, the
        // location, a terminal/login/transaction line, an optional sum, the balance and a blank
        // separator.
        for (PlastekCardReportItem item : report) {
            h.println(h.alignWidth(PlastekDriver.convertHostDate(item.getOperationTime()), PlastekDriver.getOperationName(item.getOperationType()), h.getFont2Width()));
            h.println(item.getLocationName());
            h.println(item.getTerminalId() + " " + item.getLogin() + " " + item.getTransactionId());
            // Only operation types that PlastekDriver.isOperationSum accepts get a sum line, while
            // every item gets a balance line.
            if (PlastekDriver.isOperationSum(item.getOperationType()))
                h.println("СУММА:  " + ChequePrintHelper.formatSum(item.getSum()));
            h.println("БАЛАНС: " + ChequePrintHelper.formatSum(item.getBalance()));
            h.println();
        }
        // With an empty report, only this line is printed, showing 0. It switches to font f1 for
        // the total and back to f2.
        h.println("<f1>ИТОГО ОПЕРАЦИЙ: " + report.size() + "<f2>");
    }
}
