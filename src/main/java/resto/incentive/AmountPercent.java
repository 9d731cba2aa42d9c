package resto.incentive;

import java.math.BigDecimal;

import resto.db.DataClass;

/**
 * Вознаграждение за количество: за каждые amount проданных единиц - value
 * (сумма или процент, в зависимости от типа расчёта программы).
 */
@DataClass
public class AmountPercent {

    /**
     * No constructor or setters are declared; these fields are not set anywhere in this class.
     */
    private BigDecimal amount;

    private BigDecimal value;

    public BigDecimal getAmount() {
        return amount;
    }

    public BigDecimal getValue() {
        return value;
    }
}
