package resto.back.store.recompute.service.fifo;

import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;

import java.math.BigDecimal;
import java.util.List;

import org.jetbrains.annotations.Nullable;

import resto.back.accounting.TransactionWrapper;

/**
 * Список приходов, по которым проходит движение {@link IncomeAmountsQueue}. Пересылает события
 * на {@link TransactionQueueCallback}, подменяя индекс на приход из {@link #incomes}.
 *
 * @see IncomeAmountsQueue
 * @see TransactionQueueCallback
 */
class TransactionQueue {

    /**
     * Транзакции, по которым происходит перемещение
     */
    private final List<TransactionWrapper> incomes = Lists.newArrayList();

    /**
     * Очередь по приходам
     */
    private final IncomeAmountsQueue incomeAmountsQueue;

    /**
     * Событийный колбек
     */
    private final TransactionQueueCallback callback;

    /**
     * Колбек, который выполняет функцию трансфера события на
     * {@link #callback}.
     */
    private final PositionCallbackAdapter callbackAdapter;

    /**
     * @param incomes  приходы
     * @param callback колбек
     */
    public TransactionQueue(Iterable<? extends TransactionWrapper> incomes, TransactionQueueCallback callback) {
        this.callback = callback;
        this.callbackAdapter = new PositionCallbackAdapter();

        // Iterables.size walks the iterable once only to size the list, and the loop walks it
        // again, so the iterable must be re-iterable.
        List<BigDecimal> incomeAmounts = Lists.newArrayListWithExpectedSize(Iterables.size(incomes));
        for (TransactionWrapper income: incomes) {
            incomeAmounts.add(income.getAmount());
            this.incomes.add(income);
        }

        // The indices in incomeAmountsQueue match the positions in incomes. Both lists must only
        // ever be appended together, as addIncome does.
        incomeAmountsQueue = new IncomeAmountsQueue(incomeAmounts);
    }

    /**
     * Задает позицию в очереди (без нотификации)
     * @param positionFromEnd позиция относительно конца
     */
    public void setPositionFromEnd(BigDecimal positionFromEnd) {
        // Совмещаем индекс с окончанием и вычитаем
        incomeAmountsQueue.setCurrentIndexAndPosition(incomes.size(), BigDecimal.ZERO);
        // Starting at the end with zero offset and moving back means positionFromEnd counts units
        // still available from the newest income backwards. No callbacks fire, so the state is set
        // silently.
        incomeAmountsQueue.movePositionBy(positionFromEnd.negate());
    }

    /**
     * Перемещает позицию
     * @param augment величина сдвига
     */
    public void movePositionBy(BigDecimal augment) {
        // Events are routed through the adapter, which turns queue indices into incomes and picks
        // underflow or overflow when the index is out of range.
        incomeAmountsQueue.movePositionBy(augment, callbackAdapter);
    }

    /**
     * Перемещает позицию (без нотификации)
     * @param augment величина сдвига
     */
    public void movePositionSilentBy(BigDecimal augment) {
        // Used to move the position without producing any income or sum events.
        incomeAmountsQueue.movePositionBy(augment, PositionCallback.EMPTY);
    }

    /**
     * Добавляет в очередь приход
     * @param transaction приход
     */
    public void addIncome(TransactionWrapper transaction) {
        incomes.add(transaction);
        incomeAmountsQueue.appendValue(transaction.getAmount());
    }

    /**
     * Возвращает текущий приход (или {@code null}
     * если приходы кончились).
     */
    @Nullable
    public TransactionWrapper getCurrentIncome() {
        // The index may be -1 or incomes.size() after the queue runs past either end, and null is
        // returned then.
        int index = incomeAmountsQueue.getCurrentIndex();

        if (index >= 0 && index < incomes.size())
            return incomes.get(index);
        else
            return null;
    }

    /**
     * Возвращает последний приход
     * (например, не {@code null} если очередь опустошена)
     */
    @Nullable
    public TransactionWrapper getLastIncome() {
        // A zero offset means the position sits exactly at the start of an income, so that income
        // is not yet consumed and the previous one is reported.
        int index = incomeAmountsQueue.getCurrentIndex();

        // Если текущее значение в начале прихода, то берем прошлый
        if (incomeAmountsQueue.getCurrentPosition().signum() == 0)
            index--;

        // Если совсем пустой, то возвращаем null
        if (incomes.isEmpty())
            return null;
        // Если очень далеко, то первый
        else if (index < 0)
            return incomes.get(0);
        // Если очень далеко, то последний
        else if (index >= incomes.size())
            return incomes.get(incomes.size() - 1);
        else
            return incomes.get(index);
    }

    //////////////////////////////////////////////////////////////////////
    //                            Разное
    //////////////////////////////////////////////////////////////////////

    /**
     * Колбек, который форвардит вызовы на
     * {@link #callback}.
     */
    private class PositionCallbackAdapter implements PositionCallback {

        /**
         * {@inheritDoc}
         */
        @Override
        public void onPositionChanged(int index, BigDecimal previousPosition, BigDecimal currentPosition) {
            // A negative index means the move went before the first income. The first income, or
            // null when there are no incomes, is passed as context.
            if (index < 0) {
                callback.processUnderflow(
                        incomes.isEmpty() ? null : incomes.get(0),
                        previousPosition,
                        currentPosition);
            } else if (index >= incomes.size()) {
                // An index at or past the end means the move went after the last income, and the
                // last income is passed.
                callback.processOverflow(
                        incomes.isEmpty() ? null : incomes.get(incomes.size() - 1),
                        previousPosition,
                        currentPosition);
            } else {
                callback.processIncome(
                        incomes.get(index),
                        previousPosition,
                        currentPosition);
            }
        }
    }
}
