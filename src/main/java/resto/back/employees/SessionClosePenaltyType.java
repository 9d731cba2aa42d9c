package resto.back.employees;

import java.math.BigDecimal;

import resto.db.DataClass;
import resto.db.Guid;

/**
 * Штраф/бонус при закрытии сессии по сотруднику при превышении разницы
 * между фактическими и расчетными выручкой и чаевыми на один из порогов
 */

@DataClass
@Deprecated
public class SessionClosePenaltyType extends PenaltyOrBonusType {
    /**
     * Верхний предел порога (сумма которая меньше него относится к одному порогу, равная или больше - к другому)
     */
    private BigDecimal treshold;

    /**
     * Множитель, на который умножается разница; если 0, то начисляется просто фиксированная сумма штрафа
     */
    private BigDecimal multiplier;

    protected SessionClosePenaltyType() {
    }

    /**
     * Создаёт штраф за ошибочное закрытие сессии
     *
     * @param id         идентификатор (Гуид)
     * @param name       краткое наименование
     * @param notation   описание (для печати и др.)
     * @param sum        сумма штрафа
     * @param treshold   на какой сумме разницы начинает работать этот пункт
     * @param multiplier множитель, на который умножается разница для получения суммы сверх штрафа
     */
    public SessionClosePenaltyType(Guid id, String name, String notation, BigDecimal sum, BigDecimal treshold, BigDecimal multiplier) {
        // The constructor always passes true for the last flag, where SchedulePenalty passes
        // false.
        super(id, true, name, notation, sum, null, true);
        this.treshold = treshold;
        this.multiplier = multiplier;
    }

    public BigDecimal getTreshold() {
        return treshold;
    }

    public BigDecimal getMultiplier() {
        return multiplier;
    }

    /**
     * Возвращает полную сумму штрафа, исходя из разницы и состояния полей multiplier и sum
     *
     * @param diff разница между расчитанными и фактическими значениями.
     *             Знак не важен
     * @return полная сумма штрафа
     */
    public BigDecimal getTotalSum(final BigDecimal diff) {
        // The total is |diff| times multiplier, plus sum. For example diff of -200 with multiplier
        // 0.1 and sum 50 gives 70. A multiplier of 0 leaves just the fixed sum, and a null
        // multiplier or treshold throws a NullPointerException.
        return diff.abs().multiply(this.getMultiplier()).add(this.getSum());
    }

    /**
     * @param diff разница между расчитанными и фактическими значениями.
     *             Знак не важен
     * @return true если по этому штрафу необходимо начислять штраф (т.е. |diff| > treshold)
     */
    public boolean isPenaltyCondition(final BigDecimal diff) {
        // The comparison is strict, so |diff| exactly equal to treshold gives false.
        return diff.abs().compareTo(this.getTreshold()) > 0;
    }

}
