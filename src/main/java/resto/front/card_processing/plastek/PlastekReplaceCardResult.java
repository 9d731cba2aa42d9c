/*
 * Reply to a card replacement, printed as the operation number, the number of the cancelled
 * operation and the host date.
 */
package resto.front.card_processing.plastek;

import resto.db.DataClass;
import resto.front.card_processing.ChequePrintHelper;

@DataClass
public class PlastekReplaceCardResult extends PlastekOperationTaskResult {

    protected PlastekReplaceCardResult() {
    }

    // отмененная операция
    private int cancelTransactionId;

    public int getCancelTransactionId() {
        return cancelTransactionId;
    }

    @Override
    public void printBody(ChequePrintHelper helper) {
        helper.println("НОМЕР ОПЕРАЦИИ: " + getTransactionId());
        helper.println("НОМЕР ОПЕРАЦИИ ОТМЕНЫ: " + getCancelTransactionId());

        helper.println("ДАТА ХОСТА: " + PlastekDriver.convertHostDate(getOperationTime()));
    }

    @Override
    public boolean printSignature(ChequePrintHelper helper) {
        // The box spans font-2 width, with two columns for the corner characters and dashes
        // between them; for example, a 32-column font gives '+', 30 dashes, '+'. Each message line
        // is centred in the same 30 columns so its bars line up with the corners.
        int width = helper.getFont2Width() - 2;
        String separator = '+' + helper.fillWidth(width, '-') + '+';

        helper.println(separator);
        helper.println('|' + helper.alignCenter("СОХРАНЯЙТЕ ЭТОТ ЧЕК В ТЕЧЕНИЕ ВСЕГО", width) + '|');
        helper.println('|' + helper.alignCenter("СРОКА ДЕЙСТВИЯ КАРТЫ", width) + '|');
        helper.println(separator);

        return true;
    }
}
