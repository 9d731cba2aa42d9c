/*
 * Holds one set of Pulsar totals as eight strings: a sum and a count for each of debit, credit,
 * void debit and void credit. Values stay as raw text, and PulsarVerifyCheque converts only the
 * debit and void-debit sums with PulsarDriver.parseSum when printing. Every field has a public
 * getter and setter, so an instance can be changed after it is built.
 */
package resto.front.card_processing.pulsar;

import resto.db.DataClass;

@DataClass
public class PulsarVerifyParameters {

    /**
     * Sums and counts are kept unparsed, so an invalid value only shows up when a reader parses
     * it.
     */
    private String debitSum;
    private String debitCount;
    private String creditSum;
    private String creditCount;
    private String voidDebitSum;
    private String voidDebitCount;
    private String voidCreditSum;
    private String voidCreditCount;

    /**
     * Leaves all eight fields null until the setters fill them.
     */
    @SuppressWarnings("UnusedDeclaration")
    protected PulsarVerifyParameters() {
    }

    /**
     * Arguments come in sum-then-count pairs, in the order debit, credit, void debit, void credit;
     * because every argument is a String, swapping two of them compiles without complaint.
     */
    public PulsarVerifyParameters(String debitSum, String debitCount, String creditSum, String creditCount,
                                  String voidDebitSum, String voidDebitCount, String voidCreditSum, String voidCreditCount) {
        this.debitSum = debitSum;
        this.debitCount = debitCount;
        this.creditSum = creditSum;
        this.creditCount = creditCount;
        this.voidDebitSum = voidDebitSum;
        this.voidDebitCount = voidDebitCount;
        this.voidCreditSum = voidCreditSum;
        this.voidCreditCount = voidCreditCount;
    }

    public String getDebitSum() {
        return debitSum;
    }

    public void setDebitSum(String debitSum) {
        this.debitSum = debitSum;
    }

    public String getDebitCount() {
        return debitCount;
    }

    public void setDebitCount(String debitCount) {
        this.debitCount = debitCount;
    }

    public String getCreditSum() {
        return creditSum;
    }

    public void setCreditSum(String creditSum) {
        this.creditSum = creditSum;
    }

    public String getCreditCount() {
        return creditCount;
    }

    public void setCreditCount(String creditCount) {
        this.creditCount = creditCount;
    }

    public String getVoidDebitSum() {
        return voidDebitSum;
    }

    public void setVoidDebitSum(String voidDebitSum) {
        this.voidDebitSum = voidDebitSum;
    }

    public String getVoidDebitCount() {
        return voidDebitCount;
    }

    public void setVoidDebitCount(String voidDebitCount) {
        this.voidDebitCount = voidDebitCount;
    }

    public String getVoidCreditSum() {
        return voidCreditSum;
    }

    public void setVoidCreditSum(String voidCreditSum) {
        this.voidCreditSum = voidCreditSum;
    }

    public String getVoidCreditCount() {
        return voidCreditCount;
    }

    public void setVoidCreditCount(String voidCreditCount) {
        this.voidCreditCount = voidCreditCount;
    }
}
