/*
 * Carries a request to confirm an earlier Plastek card authorization: the card number, the
 * authorization operation number, the sum and an additional sum. The device id and terminal
 * settings go to PlastekTask. The task is typed to PlastekConfirmAuthorizationResult, which
 * returns the balance, bonus and bonus operation number.
 */
package resto.front.card_processing.plastek;

import java.math.BigDecimal;

import resto.db.ConstructorWithoutArgs;
import resto.db.DataClass;
import resto.db.Guid;

/**
 * Задача на подтверждение авторизации по Plastek-карте.
 */
@DataClass
public class PlastekConfirmAuthorizationTask extends PlastekTask<PlastekConfirmAuthorizationResult> {

    private String cardNumber;
    private int authId;
    private BigDecimal sum;
    private BigDecimal sumAdd;

    @ConstructorWithoutArgs(publicInSharp = true)
    protected PlastekConfirmAuthorizationTask() {
    }

    public PlastekConfirmAuthorizationTask(Guid deviceId, PlastekTerminalSettings terminalSettings, String cardNumber, int authId, BigDecimal sum, BigDecimal sumAdd) {
        super(deviceId, terminalSettings);
        this.cardNumber = cardNumber;
        // authId names the authorization being confirmed. Every value is stored unchanged, with no
        // check for null or negative sums.
        this.authId = authId;
        this.sum = sum;
        this.sumAdd = sumAdd;
    }

    /** Номер карты. */
    public String getCardNumber() {
        return cardNumber;
    }

    /** Номер операции авторизации. */
    public int getAuthId() {
        return authId;
    }

    /** Сумма. */
    public BigDecimal getSum() {
        return sum;
    }

    /** Дополнительная сумма. */
    public BigDecimal getSumAdd() {
        return sumAdd;
    }
}
