/*
 * Result of voiding a transaction. The receipt shows the remaining balance, this operation's id,
 * the id of the voided operation and the host date as converted by PlastekDriver.
 */
package resto.front.card_processing.plastek;

import java.math.BigDecimal;

import resto.db.DataClass;
import resto.front.card_processing.ChequePrintHelper;

@DataClass
public class PlastekVoidTransactionResult extends PlastekOperationTaskResult {
    private BigDecimal balance;
    private int voidedTransactionId;
    
    /**
     * This is the only constructor and the class has no setters, so balance stays null and
     * voidedTransactionId stays 0 unless something outside it assigns them.
     */
    protected PlastekVoidTransactionResult() {}
    
    public BigDecimal getBalance() {
        return balance;
    }

    public int getVoidedTransactionId() {
        return voidedTransactionId;
    }
    
    @Override
    public void printBody(ChequePrintHelper helper) {
        helper.printAlignedSum("БАЛАНС", getBalance());
        helper.println("НОМЕР ОПЕРАЦИИ: " + getTransactionId());
        helper.println("НОМЕР ОТМЕНЕННОЙ ОПЕРАЦИИ: " + getVoidedTransactionId());
        helper.println("ДАТА ХОСТА: " + PlastekDriver.convertHostDate(getOperationTime()));
    }

    /**
     * This always returns true and never uses helper.
     */
    @Override
    public boolean printSignature(ChequePrintHelper helper) {
        return true;
    }
}
