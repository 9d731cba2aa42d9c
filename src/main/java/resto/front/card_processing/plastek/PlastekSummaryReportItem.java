/*
 * One row of the summary report: an operation type code, its name, how many such operations there
 * were, and their total. PlastekSummaryReportResult prints the label from
 * PlastekDriver.getOperationName(type) rather than from operationName. It prints sum only for the
 * types that PlastekDriver.isOperationSum accepts.
 */
package resto.front.card_processing.plastek;

import java.math.BigDecimal;

import resto.db.DataClass;

@DataClass
public class PlastekSummaryReportItem {

    protected PlastekSummaryReportItem() {
    }

    public PlastekSummaryReportItem(int operationType, String operationName, int count, BigDecimal sum) {
        this.operationType = operationType;
        this.operationName = operationName;
        this.count = count;
        this.sum = sum;
    }

    // тип операции
    private int operationType;

    public int getOperationType() {
        return operationType;
    }

    // наименование операции
    private String operationName;

    public String getOperationName() {
        return operationName;
    }

    // количество
    private int count;

    public int getCount() {
        return count;
    }

    // сумма
    private BigDecimal sum;

    public BigDecimal getSum() {
        return sum;
    }
}
