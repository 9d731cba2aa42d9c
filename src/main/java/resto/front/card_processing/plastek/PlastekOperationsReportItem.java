/*
 * One row of a host operations report: transaction, card, operation code and name, amounts and a
 * second transaction id, each kept as a plain field with a getter and setter.
 * PlastekOperationsReportResult prints these rows. It uses the operation code, not the stored
 * name, both to pick the printed label and to decide whether the sum is shown.
 */
package resto.front.card_processing.plastek;

import java.math.BigDecimal;

import resto.db.DataClass;

@DataClass
public class PlastekOperationsReportItem {

    private int    transactionId;
    /**
     * Host time string in DATE_PATTERN, which convertHostDate reads as GMT and turns into local
     * time for printing.
     */
    private String operationTime;
    private String cardNumber;
    private int    cardType;
    /**
     * Looked up in PlastekDriver's tables when printing. A code missing from the name table prints
     * with the fallback label even when operationName is set.
     */
    private int    operationType;
    private String operationName;
    /**
     * Printed only when isOperationSum accepts the operation type, whereas the balance is printed
     * for every row.
     */
    private BigDecimal sum;
    private BigDecimal balance;
    private int    secondTransactionId;

    /**
     * Leaves every field at its default, zero or null, until the setters fill it.
     */
    protected PlastekOperationsReportItem() {
    }

    public PlastekOperationsReportItem(int transactionId,
                                       String operationTime,
                                       String cardNumber,
                                       int cardType,
                                       int operationType,
                                       String operationName,
                                       BigDecimal sum,
                                       BigDecimal balance,
                                       int secondTransactionId) {
        this.transactionId = transactionId;
        this.operationTime = operationTime;
        this.cardNumber = cardNumber;
        this.cardType = cardType;
        this.operationType = operationType;
        this.operationName = operationName;
        this.sum = sum;
        this.balance = balance;
        this.secondTransactionId = secondTransactionId;
    }

    public int getTransactionId() {
        return transactionId;
    }

    public String getOperationTime() {
        return operationTime;
    }

    public String getCardNumber() {
        return cardNumber;
    }

    public int getCardType() {
        return cardType;
    }

    public int getOperationType() {
        return operationType;
    }

    public String getOperationName() {
        return operationName;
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

    public void setTransactionId(int transactionId) {
        this.transactionId = transactionId;
    }

    public void setOperationTime(String operationTime) {
        this.operationTime = operationTime;
    }

    public void setCardNumber(String cardNumber) {
        this.cardNumber = cardNumber;
    }

    public void setCardType(int cardType) {
        this.cardType = cardType;
    }

    public void setOperationType(int operationType) {
        this.operationType = operationType;
    }

    public void setOperationName(String operationName) {
        this.operationName = operationName;
    }

    public void setSum(BigDecimal sum) {
        this.sum = sum;
    }

    public void setBalance(BigDecimal balance) {
        this.balance = balance;
    }

    public void setSecondTransactionId(int secondTransactionId) {
        this.secondTransactionId = secondTransactionId;
    }

}
