/*
 * Summary report result that prints the inherited period header, a gift-card title, and then one
 * block for each report row.
 */
package resto.front.card_processing.plastek;

import java.util.List;

import org.hibernate.validator.NotNull;

import resto.db.DataClass;
import resto.front.card_processing.ChequePrintHelper;

@DataClass
public class PlastekSummaryReportResult extends PlastekReportTaskResult {

    protected PlastekSummaryReportResult() {
    }

    // итоги по подарочным картам
    @NotNull
    private List<PlastekSummaryReportItem> report;

    public List<PlastekSummaryReportItem> getReport() {
        return report;
    }

    @Override
    public void printBody(ChequePrintHelper helper) {
        super.printBody(helper);

        helper.printTitle("ПОДАРОЧНАЯ КАРТА");
        helper.println();
        // report is marked NotNull. Each row prints its label and count on one font-1 line, adds a
        // СУММА line only for the types that isOperationSum accepts, and ends with a blank line.
        // An empty list prints only the header and the title.
        for (PlastekSummaryReportItem item : report) {
            helper.println("<f1>" + helper.alignWidth(
                    PlastekDriver.getOperationName(item.getOperationType()),
                    Integer.toString(item.getCount()),
                    helper.getFont1Width()) + "<f2>");
            if (PlastekDriver.isOperationSum(item.getOperationType())) {
                helper.println("<f1>" + helper.alignWidth("СУММА", ChequePrintHelper.formatSum(item.getSum()),
                        helper.getFont2Width()) + "<f2>");
            }
            helper.println();
        }
    }
}
