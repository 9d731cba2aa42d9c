package resto.back.store.recompute.service.fifo;

import com.google.common.collect.Lists;

import java.math.BigDecimal;
import java.util.Collections;
import java.util.List;

import resto.utils.Exceptions;

/**
 * Очередь сумм приходов.
 * <p>
 * Текущая позиция задаётся индексом прихода и позицией внутри него.
 * Списания сдвигают позицию, новые приходы добавляются в конец очереди.
 * </p>
 */
class IncomeAmountsQueue {
    /** Суммы поступлений в очереди */
    private final List<BigDecimal> amounts;

    private int currentIndex;
    private BigDecimal currentPosition;

    public IncomeAmountsQueue(List<BigDecimal> amounts) {
        this.currentPosition = BigDecimal.ZERO;
        this.amounts = Lists.newArrayList(amounts);
    }

    /**
     * @return неизменяемое представление сумм поступлений
     */
    public List<BigDecimal> getAmounts() {
        return Collections.unmodifiableList(amounts);
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    public BigDecimal getCurrentPosition() {
        return currentPosition;
    }

    /**
     * Устанавливает текущий индекс и позицию.
     *
     * @param currentIndex    индекс
     * @param currentPosition позиция
     */
    public void setCurrentIndexAndPosition(int currentIndex, BigDecimal currentPosition) {
        // Index -1 means before the first income, and amounts.size() means past the end; both are
        // allowed.
        if (currentIndex < -1 || currentIndex > amounts.size()) {
            throw Exceptions.illegalArgument("Invalid current index: %s", currentIndex);
        }
        if (currentIndex >= 0) {
            if (currentPosition.signum() < 0) {
                throw Exceptions.illegalArgument("Position cannot be negative for non-negative index. Index: %s, position: %s",
                        currentIndex, currentPosition);
            }
            // Past the end there is no amount to bound the position, so only in-range indices are
            // checked.
            if (currentIndex < amounts.size() && currentPosition.compareTo(amounts.get(currentIndex)) > 0) {
                throw Exceptions.illegalArgument("Position cannot be greater than amount of current item. Index: %s, position: %s, current amount: %s",
                        currentIndex, currentPosition, amounts.get(currentIndex));
            }
        }
        this.currentIndex = currentIndex;
        this.currentPosition = currentPosition;
    }


    /**
     * Сдвигает текущую позицию на заданную величину.
     *
     * @param augment увеличение (может быть положительным, отрицательным или нулевым)
     */
    public void movePositionBy(BigDecimal augment) {
        movePositionBy(augment, PositionCallback.EMPTY);
    }

    /**
     * Сдвигает текущую позицию на заданную величину с callback-ом
     *
     * @param augment  увеличение (может быть положительным, отрицательным или нулевым)
     * @param callback вызывается при каждом перемещении указателя очереди
     */
    public void movePositionBy(BigDecimal augment, PositionCallback callback) {
        // Forward moves consume whole incomes while the remainder covers them. For example,
        // amounts [5, 3] at (0, 2) moved by 4 fire (0, 2, 5), leave 1, and stop at (1, 1).
        BigDecimal augmentLeft = augment;
        if (augmentLeft.signum() > 0) {
            while (this.currentIndex < amounts.size()) {
                final BigDecimal currentValue = getCurrentValue();
                final BigDecimal currentLeft = currentValue.subtract(currentPosition);
                final BigDecimal nextAugmentLeft = augmentLeft.subtract(currentLeft);
                if (nextAugmentLeft.signum() < 0) {
                    break;
                }
                // Already exhausted incomes are skipped without a callback.
                if (currentLeft.signum() > 0) {
                    callback.onPositionChanged(currentIndex, currentPosition, currentValue);
                    augmentLeft = nextAugmentLeft;
                }
                currentIndex++;
                currentPosition = BigDecimal.ZERO;
            }
        } else {
            // Backward moves unwind whole incomes down to index -1; the final partial step may
            // leave a negative position at index -1.
            while (this.currentIndex >= 0) {
                final BigDecimal nextAugmentLeft = augmentLeft.add(currentPosition);
                if (nextAugmentLeft.signum() >= 0) {
                    break;
                }
                if (currentPosition.signum() > 0) {
                    callback.onPositionChanged(currentIndex, currentPosition, BigDecimal.ZERO);
                    augmentLeft = nextAugmentLeft;
                }
                currentIndex--;
                currentPosition = getCurrentValue();
            }
        }
        // The leftover is applied inside the current item; past the end it may exceed every
        // amount.
        if (augmentLeft.signum() != 0) {
            final BigDecimal newPosition = currentPosition.add(augmentLeft);
            callback.onPositionChanged(currentIndex, currentPosition, newPosition);
            currentPosition = newPosition;
        }
    }

    private BigDecimal getCurrentValue() {
        return currentIndex >= 0 ? amounts.get(currentIndex) : BigDecimal.ZERO;
    }

    /**
     * Добавляет новое значение в конец очереди.
     * <p>
     * Если текущая позиция находится за концом очереди и не меньше добавляемой суммы,
     * она переносится за добавленное значение.
     * </p>
     *
     * @param amount поступление
     */
    public void appendValue(BigDecimal amount) {
        // A position past the end that already covers the new amount means that income is fully
        // consumed, so the pointer jumps over it. For example, position 7 with amount 5 becomes
        // index+1, position 2.
        if (currentIndex == amounts.size() && currentPosition.compareTo(amount) >= 0) {
            currentPosition = currentPosition.subtract(amount);
            currentIndex++;
        }
        amounts.add(amount);
    }
}
