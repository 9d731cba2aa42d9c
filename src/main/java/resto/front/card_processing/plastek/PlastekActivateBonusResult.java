/*
 * Holds the outcome of a Plastek bonus activation and prints it on a cheque. The body prints sum
 * and balance as aligned amounts, then the bonus percent, bonus sum, operation number and host
 * date. The signature block draws a framed notice asking to keep the cheque for the card's whole
 * validity period.
 */
package resto.front.card_processing.plastek;

import java.math.BigDecimal;
import java.text.DecimalFormat;

import resto.db.DataClass;
import resto.front.card_processing.ChequePrintHelper;

@DataClass
public class PlastekActivateBonusResult extends PlastekOperationTaskResult {

    private BigDecimal sum;
    private BigDecimal balance;
    private BigDecimal bonusPercent;
    private BigDecimal bonus;

    protected PlastekActivateBonusResult() {
    }

    public BigDecimal getSum() {
        return sum;
    }

    public BigDecimal getBalance() {
        return balance;
    }

    public BigDecimal getBonusPercent() {
        return bonusPercent;
    }

    public BigDecimal getBonus() {
        return bonus;
    }

    @Override
    public void printBody(ChequePrintHelper helper) {
        // Each label is aligned against its amount by the helper, so the lines keep one column of
        // sums.
        helper.printAlignedSum("СУММА", getSum());
        helper.printAlignedSum("БАЛАНС", getBalance());
        // The "0.#" pattern keeps at most one decimal and drops a zero one: 10 prints as "10", 3.5
        // as "3.5".
        helper.println("ПРОЦЕНТ БОНУСА: " +
                new DecimalFormat("0.#").format(getBonusPercent().doubleValue()));
        helper.println("СУММА БОНУСНОЙ ОПЕРАЦИИ: " +
                ChequePrintHelper.formatSum(getBonus()));

        helper.println("НОМЕР ОПЕРАЦИИ: " + getTransactionId());
        // The host date comes as a string in the driver's own form and is turned into printable
        // text by the driver.
        helper.println("ДАТА ХОСТА: " + PlastekDriver.convertHostDate(getOperationTime()));
    }

    @Override
    public boolean printSignature(ChequePrintHelper helper) {
        // Example: a font width of 42 gives 40 dashes between two plus signs, so the frame spans
        // exactly 42 characters.
        final int LINE_WIDTH = helper.getFont2Width() - 2; // рисуем рамку, не проходящую по краям
        final String line = '+' + helper.fillWidth(LINE_WIDTH, '-') + '+';

        helper.println(line);
        helper.println('|' + helper.alignCenter("СОХРАНЯЙТЕ ЭТОТ ЧЕК В ТЕЧЕНИЕ ВСЕГО", LINE_WIDTH) + '|');
        helper.println('|' + helper.alignCenter("СРОКА ДЕЙСТВИЯ КАРТЫ", LINE_WIDTH) + '|');
        helper.println(line);

        return true;
    }
}
