package resto.front.card_processing.plastek;

import java.math.BigDecimal;

import resto.db.DataClass;

/**
 * Результат выполнения задачи по подтверждению авторизации по Plastek-карте.
 */
@DataClass
public class PlastekConfirmAuthorizationResult extends PlastekOperationTaskResult {

    /** Баланс карты. */
    private BigDecimal balance;
    /** Сумма бонуса. */
    private BigDecimal bonus;
    /** Номер бонусной операции. */
    private int bonusId;

    /**
     * A no-argument constructor only. The fields are filled when the result is read and have no
     * setters.
     */
    protected PlastekConfirmAuthorizationResult() {
    }

    /** Баланс карты. */
    public BigDecimal getBalance() {
        return balance;
    }

    /** Сумма бонуса. */
    public BigDecimal getBonus() {
        return bonus;
    }

    /** Номер бонусной операции. */
    public int getBonusId() {
        return bonusId;
    }
}
