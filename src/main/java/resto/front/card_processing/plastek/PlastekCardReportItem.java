/*
 * Holds one line of a Plastek card report: location, terminal, login, transaction ids, operation
 * time and type, sum and balance. All fields are set once through the constructor and only read
 * back through getters; the operation time stays a string as received.
 */
package resto.front.card_processing.plastek;

import java.math.BigDecimal;

import resto.db.DataClass;

@DataClass
public class PlastekCardReportItem {

    private String locationName;
    private String terminalId;
    private String login;
    private int transactionId;
    private String operationTime;
    private int operationType;
    private BigDecimal sum;
    private BigDecimal balance;
    private int secondTransactionId;

    protected PlastekCardReportItem() {
    }

    public PlastekCardReportItem(String locationName, String terminalId, String login,
                                 int transactionId, String operationTime, int operationType,
                                 BigDecimal sum, BigDecimal balance, int secondTransactionId) {
        this.locationName = locationName;
        this.terminalId = terminalId;
        this.login = login;
        this.transactionId = transactionId;
        this.operationTime = operationTime;
        this.operationType = operationType;
        this.sum = sum;
        this.balance = balance;
        this.secondTransactionId = secondTransactionId;
    }

    public String getLocationName() {
        return locationName;
    }

    public String getTerminalId() {
        return terminalId;
    }

    public String getLogin() {
        return login;
    }

    public int getTransactionId() {
        return transactionId;
    }

    public String getOperationTime() {
        return operationTime;
    }

    public int getOperationType() {
        return operationType;
    }

    public BigDecimal getSum() {
        return sum;
    }

    public BigDecimal getBalance() {
        return balance;
    }

    public int getSecondTransactionId() {
        return secondTransactionId;
    }
}
