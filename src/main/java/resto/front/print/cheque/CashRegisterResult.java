/*
 * Carries the device's answer to a cash register task. Each reported value sits beside a have-flag
 * telling whether the device actually supplied it. Value setters derive the flag from the value,
 * and separate flag setters can override it afterwards. Call order therefore matters: a flag
 * setter called after the value setter wins.
 */
package resto.front.print.cheque;

import java.math.BigDecimal;

import resto.db.ConstructorWithoutArgs;
import resto.db.DataClass;
import resto.db.DefaultNumber;
import resto.devices.agent.AgentOkDeviceResult;
import resto.utils.io.StringPrintWriter;

/**
 * Результат для задачи CashRegisterTask
 */
@DataClass
public class CashRegisterResult extends AgentOkDeviceResult {

    /**
     * The flag is true only when a non-null sum was passed to setCashSum, or when setCashHaveSum
     * forces it.
     */
    private BigDecimal cashSum;
    private boolean haveCashSum;
    private BigDecimal totalIncomeSum;
    private boolean haveTotalIncomeSum;

    /**
     * Zero and negative sessions count as absent: setSession(0) leaves haveSession false, while
     * setSession(5) makes it true.
     */
    private int session;
    private boolean haveSession;
    private String serialNumber;
    private boolean haveSerial;
    /**
     * The rule matches session: a flag is set only for a number above zero.
     */
    private int documentNumber;
    private boolean haveDocument;

    private String documentSign;
    private boolean haveDocumentSign;
    private String fnSerialNumber;
    private boolean haveFnSerialNumber;

    private boolean haveSaleNumber;
    @DefaultNumber(0)
    private int saleNumber;

    private boolean haveBillNumber;
    @DefaultNumber(0)
    private int billNumber;

    private boolean haveRtcDateTime;
    private String rtcDateTime;

    /**
     * Unlike the other values, false is a real reading here, so the have-flag records that a value
     * was set, not what it is.
     */
    private boolean nearPaperEnd;
    private boolean haveNearPaperEnd;

    @ConstructorWithoutArgs(publicInSharp = true)
    public CashRegisterResult() {
    }

    /**
     * Returns the cash sum; the name differs from the field and setter names.
     */
    public BigDecimal getSum() {
        return cashSum;
    }

    public void setCashSum(final BigDecimal cashSum) {
        this.cashSum = cashSum;
        this.haveCashSum = cashSum != null;
    }

    public boolean isHaveCashSum() {
        return haveCashSum;
    }

    /**
     * Overrides the flag without touching cashSum, so a sum can be present while reported as
     * absent, or the reverse.
     */
    public void setCashHaveSum(final boolean haveCashSum) {
        this.haveCashSum = haveCashSum;
    }

    public int getSession() {
        return session;
    }

    public void setSession(final int session) {
        this.session = session;
        this.haveSession = session > 0;
    }

    public boolean isHaveSession() {
        return haveSession;
    }

    public void setHaveSession(final boolean haveSession) {
        this.haveSession = haveSession;
    }

    public String getSerialNumber() {
        return serialNumber;
    }

    public void setSerialNumber(final String serialNumber) {
        this.serialNumber = serialNumber;
        this.haveSerial = serialNumber != null;
    }

    public boolean isHaveSerial() {
        return haveSerial;
    }

    public void setHaveSerial(final boolean haveSerial) {
        this.haveSerial = haveSerial;
    }

    public int getDocumentNumber() {
        return documentNumber;
    }

    public void setDocumentNumber(final int documentNumber) {
        this.documentNumber = documentNumber;
        this.haveDocument = documentNumber > 0;
    }

    public boolean isHaveDocument() {
        return haveDocument;
    }

    public void setHaveDocument(final boolean haveDocument) {
        this.haveDocument = haveDocument;
    }

    public String getFnSerialNumber() {
        return fnSerialNumber;
    }

    /**
     * A null number marks the fiscal storage serial as absent; any non-null string, even an empty
     * one, marks it present.
     */
    public void setFnSerialNumber(final String fnNumber) {
        this.fnSerialNumber = fnNumber;
        this.haveFnSerialNumber = fnNumber != null;
    }

    public boolean isHaveFnSerialNumber() {
        return haveFnSerialNumber;
    }

    public void setHaveFnSerialNumber(final boolean havefnNumber) {
        this.haveFnSerialNumber = havefnNumber;
    }

    public String getDocumentSign() {
        return documentSign;
    }

    public void setDocumentSign(final String documentSign) {
        this.documentSign = documentSign;
        this.haveDocumentSign = documentSign != null;
    }

    public boolean isHaveDocumentSign() {
        return haveDocumentSign;
    }

    public void setHaveDocumentSign(final boolean haveDocumentSign) {
        this.haveDocumentSign = haveDocumentSign;
    }

    public boolean getNearPaperEnd() {
        return nearPaperEnd;
    }

    public void setNearPaperEnd(boolean nearPaperEnd) {
        this.nearPaperEnd = nearPaperEnd;
        // Set unconditionally: setNearPaperEnd(false) still makes isHaveNearPaperEnd() true.
        this.haveNearPaperEnd = true;
    }

    public boolean isHaveNearPaperEnd() {
        return haveNearPaperEnd;
    }

    public void setHaveNearPaperEnd(final boolean haveNearPaperEnd) {
        this.haveNearPaperEnd = haveNearPaperEnd;
    }

    @Override
    public String toString() {
        // Only cash, session, serial and document appear in the text; cash is printed with two
        // decimals, session and document as integers.
        return StringPrintWriter.sprintf("CashRegister status: cash=%.2f, session=%d, serial=%s, document=%d",
                new Object[]{cashSum, session, serialNumber, documentNumber});
    }
}
