/*
 * Carries the reply to putting money onto a Plastek card and renders it on a receipt. printBody
 * prints the credited sum and both balances as aligned amounts, then the operation number and host
 * date as plain lines, and printSignature always answers true. The class declares no setters and
 * only a protected no-argument constructor, so nothing inside it assigns the fields.
 */
package resto.front.card_processing.plastek;

import java.math.BigDecimal;

import resto.db.DataClass;
import resto.front.card_processing.ChequePrintHelper;

@DataClass
public class PlastekPayInResult extends PlastekOperationTaskResult {

    protected PlastekPayInResult() {
    }

    // Сумма, внесенная на карту
    private BigDecimal sum;

    public BigDecimal getSum() {
        return sum;
    }

    // Текущий обычный баланс
    private BigDecimal balance;

    public BigDecimal getBalance() {
        return balance;
    }

    // Текущий суммарный баланс
    private BigDecimal totalBalance;

    public BigDecimal getTotalBalance() {
        return totalBalance;
    }

    // текущий процент накопления
    private BigDecimal bonusPercent;

    public BigDecimal getBonusPercent() {
        return bonusPercent;
    }

    // предыдущий процент накопления
    private BigDecimal prevBonusPercent;

    public BigDecimal getPrevBonusPercent() {
        return prevBonusPercent;
    }

    @Override
    public void printBody(ChequePrintHelper helper) {
        helper.printAlignedSum("СУММА", getSum());
        helper.printAlignedSum("БАЛАНС", getBalance());

        helper.printAlignedSum("СУММАРНЫЙ БАЛАНС", getTotalBalance());

        helper.println("НОМЕР ОПЕРАЦИИ: " + getTransactionId());

        // getTransactionId and getOperationTime are inherited from PlastekOperationTaskResult, and
        // the raw operation time is passed through PlastekDriver.convertHostDate before it is
        // printed.
        helper.println("ДАТА ХОСТА: " + PlastekDriver.convertHostDate(getOperationTime()));
    }

    @Override
    public boolean printSignature(ChequePrintHelper helper) {
        return true;
    }
}
