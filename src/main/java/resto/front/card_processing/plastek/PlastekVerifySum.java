/*
 * Keeps four BigDecimal running totals (pay-out, pay-in, activation and void), so cash-desk
 * transactions and host report items can be summed into the same shape and compared.
 * addTransaction and addOperationReportItem each route one record's sum into a bucket chosen by
 * its type. getDifference returns a new object holding this object minus the argument for each
 * bucket. The add methods change this object in place by storing each new BigDecimal total.
 */
package resto.front.card_processing.plastek;

import java.math.BigDecimal;

import resto.db.DataClass;

@DataClass
public class PlastekVerifySum {
    private BigDecimal payOutSum;
    private BigDecimal payInSum;
    private BigDecimal activationSum;
    private BigDecimal voidSum;
    
    /**
     * Use this as the starting point for adding. The no-arg constructor leaves all four fields
     * null, and any add call on such an object throws NullPointerException.
     */
    static PlastekVerifySum getEmpty() {
        return new PlastekVerifySum(BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO);
    }
    
    protected PlastekVerifySum() {}
    
    PlastekVerifySum(BigDecimal payOutSum, BigDecimal payInSum,
            BigDecimal activationSum, BigDecimal voidSum) {
        super();
        this.payOutSum = payOutSum;
        this.payInSum = payInSum;
        this.activationSum = activationSum;
        this.voidSum = voidSum;
    }

    public BigDecimal getPayOutSum() {
        return payOutSum;
    }

    public BigDecimal getPayInSum() {
        return payInSum;
    }

    public BigDecimal getActivationSum() {
        return activationSum;
    }

    public BigDecimal getVoidSum() {
        return voidSum;
    }
    
    /**
     * BigDecimal is immutable, so the result of add must be stored back into the field. A null
     * argument throws.
     */
    public void addPayOutSum(BigDecimal sum) {
        payOutSum = payOutSum.add(sum);
    }
    
    public void addPayInSum(BigDecimal sum) {
        payInSum = payInSum.add(sum);
    }
    
    public void addActivationSum(BigDecimal sum) {
        activationSum = activationSum.add(sum);
    }
    
    public void addVoidSum(BigDecimal sum) {
        voidSum = voidSum.add(sum);
    }
    
    public void addTransaction(PlastekCardTransaction transaction) {
        // CANCEL and STORNO both go to the void bucket. Any other transaction type matches no case
        // and changes nothing.
        switch(transaction.getType()) {
            case ACTIVATION:
                addActivationSum(transaction.getSum());
                break;
            case CANCEL:
                addVoidSum(transaction.getSum());
                break;
            case REPLENISHMENT:
                addPayInSum(transaction.getSum());
                break;
            case STORNO:
                addVoidSum(transaction.getSum());
                break;
            case WRITEOFF:
                addPayOutSum(transaction.getSum());
                break;
        }
    }
    
    public void addOperationReportItem(PlastekOperationsReportItem item) {
        // Code 1 goes to activation, 2 to pay-out, 3 to pay-in and 46 to void. Any other code,
        // such as 4, is ignored.
        switch (item.getOperationType()) {
            case 1:
                addActivationSum(item.getSum());
                break;
            case 2:
                addPayOutSum(item.getSum());
                break;
            case 3:
                addPayInSum(item.getSum());
                break;
            case 46:
                addVoidSum(item.getSum());
                break;
        }
    }
    
    /**
     * Neither object is changed. With a pay-out of 300 here and 250 in the argument, the result's
     * pay-out is 50. PlastekVerifyResult calls this on the host sum, passing the cash-desk sum.
     */
    public PlastekVerifySum getDifference(PlastekVerifySum sum) {
        return new PlastekVerifySum(payOutSum.subtract(sum.payOutSum),
                payInSum.subtract(sum.payInSum),
                activationSum.subtract(sum.activationSum),
                voidSum.subtract(sum.voidSum));
    }
}
