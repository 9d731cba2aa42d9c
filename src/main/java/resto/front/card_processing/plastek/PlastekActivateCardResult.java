/*
 * Holds the outcome of a Plastek card activation and prints it on a cheque: aligned sum and
 * balance, the operation number and the host date, followed by the same framed keep-this-cheque
 * notice as the bonus activation result.
 */
package resto.front.card_processing.plastek;

import java.math.BigDecimal;

import resto.db.DataClass;
import resto.front.card_processing.ChequePrintHelper;

@DataClass
public class PlastekActivateCardResult extends PlastekOperationTaskResult {

    private BigDecimal sum;
    private BigDecimal balance;

    protected PlastekActivateCardResult() {
    }

    public BigDecimal getSum() {
        return sum;
    }

    public BigDecimal getBalance() {
        return balance;
    }

    @Override
    public void printBody(ChequePrintHelper helper) {
        // Labels are padded by the helper so the amounts line up.
        helper.printAlignedSum("СУММА", getSum());
        helper.printAlignedSum("БАЛАНС", getBalance());

        helper.println("НОМЕР ОПЕРАЦИИ: " + getTransactionId());
        helper.println("ДАТА ХОСТА: " + PlastekDriver.convertHostDate(getOperationTime()));
    }

    @Override
    public boolean printSignature(ChequePrintHelper helper) {
        // Two less than the font width leaves room for the side borders, so the frame never runs
        // to the paper edge.
        final int LINE_WIDTH = helper.getFont2Width() - 2; // рисуем рамку, не проходящую по краям
        final String line = '+' + helper.fillWidth(LINE_WIDTH, '-') + '+';

        helper.println(line);
        helper.println('|' + helper.alignCenter("СОХРАНЯЙТЕ ЭТОТ ЧЕК В ТЕЧЕНИЕ ВСЕГО", LINE_WIDTH) + '|');
        helper.println('|' + helper.alignCenter("СРОКА ДЕЙСТВИЯ КАРТЫ", LINE_WIDTH) + '|');
        helper.println(line);

        return true;
    }
}
