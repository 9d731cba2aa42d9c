/*
 * Data record of one card operation as reported by the terminal: amount, currency, card,
 * authorization and host/terminal identifiers, status, response text and receipt data. Values are
 * set only through the persistence layer or the copy constructor, and getters expose them
 * read-only.
 */
package resto.front.card_processing.pulsar;

import resto.db.ConstructorWithoutArgs;
import resto.db.DataClassEntityField;

@DataClassEntityField
public class PulsarOperationData implements Cloneable {

    /**
     * Amount, dates and codes are held as strings exactly as received, with no parsing here.
     */
    private String sum;
    private String currencyCode;
    private String cardNumber;
    private String cardExpiryDate;
    private String authorizationCode; // Код подтверждения авторизации (для списания / отмены списания)
    private String hostDateTime;
    private String hostResponseCode;
    private Integer hostTransactionId; // Протокольный номер банка
    private String referenceNumber;
    private String terminalDateTime;
    private String terminalId;
    private Integer terminalTransactionId;
    private Integer transactionId; // Счётчик операций (транзакций) в рамках смены
    private Integer operationCode;
    private Integer originalOperationCode;
    /**
     * Status 1 is treated as success by PulsarPaymentItem; other values mark a failed operation.
     */
    private Integer status;
    private String textResponse;
    private Integer pinCodingMode;
    private String receiptData;

    @ConstructorWithoutArgs(publicInSharp = true)
    protected PulsarOperationData() {
    }

    /**
     * Copies every field of operationData except operationCode and status, which come from the
     * arguments. For example, copying with a new operationCode and status keeps the same card
     * number, sum, host transaction id and receipt, so the copy still refers to the original
     * operation.
     */
    PulsarOperationData(PulsarOperationData operationData, Integer operationCode, Integer status) {
        this.sum = operationData.sum;
        this.currencyCode = operationData.currencyCode;
        this.cardNumber = operationData.cardNumber;
        this.cardExpiryDate = operationData.cardExpiryDate;
        this.authorizationCode = operationData.authorizationCode;
        this.hostDateTime = operationData.hostDateTime;
        this.hostResponseCode = operationData.hostResponseCode;
        this.hostTransactionId = operationData.hostTransactionId;
        this.referenceNumber = operationData.referenceNumber;
        this.terminalDateTime = operationData.terminalDateTime;
        this.terminalId = operationData.terminalId;
        this.terminalTransactionId = operationData.terminalTransactionId;
        this.transactionId = operationData.transactionId;
        this.operationCode = operationCode;
        // originalOperationCode is copied unchanged, not replaced by the new operationCode
        // argument.
        this.originalOperationCode = operationData.originalOperationCode;
        this.status = status;
        this.textResponse = operationData.textResponse;
        this.pinCodingMode = operationData.pinCodingMode;
        this.receiptData = operationData.receiptData;
    }

    public String getSum() {
        return sum;
    }

    public String getCurrencyCode() {
        return currencyCode;
    }

    public String getCardNumber() {
        return cardNumber;
    }

    public String getCardExpiryDate() {
        return cardExpiryDate;
    }

    public String getAuthorizationCode() {
        return authorizationCode;
    }

    public String getHostDateTime() {
        return hostDateTime;
    }

    public String getHostResponseCode() {
        return hostResponseCode;
    }

    /**
     * This and the other int getters unbox an Integer field, so they may only be called once the
     * field is set; a null value throws NullPointerException.
     */
    public int getHostTransactionId() {
        return hostTransactionId;
    }

    public String getReferenceNumber() {
        return referenceNumber;
    }

    public String getTerminalDateTime() {
        return terminalDateTime;
    }

    public String getTerminalId() {
        return terminalId;
    }

    public int getTerminalTransactionId() {
        return terminalTransactionId;
    }

    public int getTransactionId() {
        return transactionId;
    }

    public int getOperationCode() {
        return operationCode;
    }

    public int getOriginalOperationCode() {
        return originalOperationCode;
    }

    public int getStatus() {
        return status;
    }

    public String getTextResponse() {
        return textResponse;
    }

    /**
     * Returns the Integer as is, so an unset PIN mode comes back as null rather than throwing.
     */
    public Integer getPinCodingMode() {
        return pinCodingMode;
    }

    public String getReceiptData() {
        return receiptData;
    }
}
