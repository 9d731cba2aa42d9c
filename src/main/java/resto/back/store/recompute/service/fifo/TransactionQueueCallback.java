package resto.back.store.recompute.service.fifo;

import java.math.BigDecimal;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.back.accounting.TransactionWrapper;

/**
 * Колбек для обработки движения по {@link TransactionQueue}.
 */
interface TransactionQueueCallback {

    /**
     * Вызывается при переходе позиции относительно прихода
     *
     * @param income  приход
     * @param startPosition начальная позиция относительно прихода
     * @param endPosition   конечная позиция относительно прихода
     */
    void processIncome(@NotNull TransactionWrapper income, @NotNull BigDecimal startPosition, @NotNull BigDecimal endPosition);

    /**
     * Вызывается при переходе позиции до самого первого элемента (т.е. выход за нижнюю границу).
     *
     * @param incomeBefore  приход, до которого идет переход
     * @param startPosition начальная позиция относительно прихода
     * @param endPosition   конечная позиция относительно прихода
     */
    void processUnderflow(@Nullable TransactionWrapper incomeBefore, @NotNull BigDecimal startPosition, @NotNull BigDecimal endPosition);

    /**
     * Вызывается при переходе позиции после последнего элемента (т.е. выход за верхнюю границу).
     *
     * @param incomeAfter   приход, после которого идет переход
     * @param startPosition начальная позиция относительно прихода
     * @param endPosition   конечная позиция относительно прихода
     */
    void processOverflow(@Nullable TransactionWrapper incomeAfter, @NotNull BigDecimal startPosition, @NotNull BigDecimal endPosition);

}
