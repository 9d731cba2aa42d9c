/*
 * Carries the reply to paying with a Plastek card and prints it on a receipt. printBody writes the
 * payment sum, the balance and the debited total as aligned amounts. It then writes the operation
 * number, bonus amount, bonus operation number and host date as plain lines, and printSignature
 * always returns true.
 */
package resto.front.card_processing.plastek;

import java.math.BigDecimal;

import resto.db.DataClass;
import resto.front.card_processing.ChequePrintHelper;

@DataClass
public class PlastekPayOutResult extends PlastekOperationTaskResult {

    protected PlastekPayOutResult() {
    }

    // Сумма оплаты
    private BigDecimal sum;

    public BigDecimal getSum() {
        return sum;
    }

    // Текущий обычный баланс
    private BigDecimal balance;

    public BigDecimal getBalance() {
        return balance;
    }

    // Сумма списания
    private BigDecimal totalPayment;

    public BigDecimal getTotalPayment() {
        return totalPayment;
    }

    // Сумма бонусной операции
    private BigDecimal bonus;

    public BigDecimal getBonus() {
        return bonus;
    }

    // Идентификатор бонусной операции
    private int bonusId;

    public int getBonusId() {
        return bonusId;
    }

    @Override
    public void printBody(ChequePrintHelper helper) {
        helper.printAlignedSum("СУММА", getSum());
        helper.printAlignedSum("БАЛАНС", getBalance());

        helper.printAlignedSum("СУММА СПИСАНИЯ", getTotalPayment());

        helper.println("НОМЕР ОПЕРАЦИИ: " + getTransactionId());
        // The bonus amount goes through ChequePrintHelper.formatSum, so it is formatted like a sum
        // but is printed inline after its label instead of in the aligned column used above.
        helper.println("СУММА БОНУСНОЙ ОПЕРАЦИИ: " + ChequePrintHelper.formatSum(getBonus()));
        helper.println("НОМЕР БОНУСНОЙ ОПЕРАЦИИ: " + getBonusId());
        helper.println("ДАТА ХОСТА: " + PlastekDriver.convertHostDate(getOperationTime()));
    }

    @Override
    public boolean printSignature(ChequePrintHelper helper) {
        return true;
    }
}
