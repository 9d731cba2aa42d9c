package resto.back.store.recompute.service.fifo;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.math.BigDecimal;
import java.text.MessageFormat;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.DisplayableException;
import resto.back.accounting.TransactionWrapper;
import resto.back.store.recompute.ProductValue;
import resto.localization.LocalizationUtil;
import resto.localization.generated.RestoServerErrors;
import resto.localization.generated.RestoServerResources;
import resto.utils.Named;
import resto.utils.Pair;
import resto.utils.collect.CollectionsUtil;

/**
 * Обрабатывает очередь, писатель результата.
 *
 * @see TransactionQueue
 */
class SummarizingTransactionQueueCallback implements TransactionQueueCallback {

    /**
     * Текущие суммы по списанным излишкам
     */
    protected final Map<TransactionWrapper, BigDecimal> inventorySurplusSums;

    /**
     * Текущая сумма процессируемого списания
     */
    protected BigDecimal currentSum;

    /**
     * Процессируемое списание
     */
    protected TransactionWrapper currentWriteoff;

    /**
     * Поступления, которые перекрыли списание
     */
    protected final List<Pair<TransactionWrapper, ProductValue>> incomeMap;

    /**
     * Последнее добавленное поступление в массив выше
     */
    protected TransactionWrapper currentIncome;

    /**
     * Событийный колбек
     */
    @NotNull
    protected final FifoCallback callback;

    protected final boolean allowIncomeOnNegative;

    public SummarizingTransactionQueueCallback(
            @NotNull FifoCallback callback,
            boolean allowIncomeOnNegative) {
        inventorySurplusSums = Maps.newHashMap();
        currentSum = BigDecimal.ZERO;
        currentWriteoff = null;

        incomeMap = Lists.newArrayList();
        currentIncome = null;

        this.callback = callback;
        this.allowIncomeOnNegative = allowIncomeOnNegative;
    }

    /**
     * Проводит списание по очереди приходов и передает результат в колбек.
     */
    public void processWriteoffTransaction(TransactionQueue queue, TransactionWrapper writeoff) {
        // Clears the per-writeoff accumulators but keeps inventorySurplusSums, so surplus sums
        // recorded earlier still price later computed-cost incomes.
        reset();
        currentWriteoff = writeoff;

        // A writeoff carries a positive amount here, and the queue is moved backwards by that
        // amount; for example, 5 units moves the position by -5, and the crossed incomes are
        // reported to processIncome.
        BigDecimal positionAugment = currentWriteoff.getAmount().negate();
        queue.movePositionBy(positionAugment);

        // The callback gets the same incomeMap list instance. The next processWriteoffTransaction
        // clears it, so the callback must finish with it or copy it first.
        callback.processWriteoff(currentWriteoff, incomeMap, currentIncome, currentSum);
    }

    private void reset() {
        currentSum = BigDecimal.ZERO;

        incomeMap.clear();
        currentIncome = null;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void processIncome(@NotNull TransactionWrapper income, @NotNull BigDecimal previousPosition, @NotNull BigDecimal currentPosition) {
        // Приход после списания -- отрицательный остаток
        if (!allowIncomeOnNegative && currentWriteoff.getDate().before(income.getDate()) && !income.isIncomeWithComputedCost()) {
            // Only incomes dated after the writeoff are rejected, and only when negative stock is
            // disallowed. Computed-cost incomes (surpluses) are always let through.
            throw createIncomeOnNegativeException(income);
        }
        // Получаем текущее значение, с учетом поправок (инвентаризационные излишки)
        ProductValue incomeValue = getProductValue(income);
        // Вычитаем сумму проданного до средней цены
        BigDecimal currentSumAugment = incomeValue.getAverageProductSum(previousPosition)
                .subtract(incomeValue.getAverageProductSum(currentPosition));
        // Добавляем под учет итоговую сумму
        currentSum = currentSum.add(currentSumAugment);

        // Складываем инкрементальные данные с текущим приходом
        ProductValue value = new ProductValue(currentSumAugment.negate(), currentPosition.subtract(previousPosition));

        // Если текущий приход совпадает с поступлением, которое пришло до этого
        if (income.equals(currentIncome)) {
            // Добавляем прилетевшие данные к уже имеющимся данным за этот приход
            ProductValue newValue = CollectionsUtil.lastOf(incomeMap).getSecond().add(value);   // Складываем значения
            // Заменяем финальное значение
            incomeMap.set(incomeMap.size() - 1, Pair.create(income, newValue));
        } else {
            // Consecutive segments of one income are merged into a single entry. An income is only
            // merged with the last one added, so one income can still appear twice if another
            // income came between its segments.
            currentIncome = income;
            incomeMap.add(Pair.create(income, value));
        }
    }

    /**
     * Возвращает значение инвойса:
     * 1) Если это приход и он относится к формированию инвентаризационного излишка, то возвращаем значение излишка
     * 2) Иначе возвращаем входящую цену и количество участвующего прихода
     *
     * @param income - приход
     */
    private ProductValue getProductValue(TransactionWrapper income) {
        if (income.isIncomeWithComputedCost()) {
            // A surplus with no recorded writeoff sum is valued at zero, so its units lower the
            // average instead of failing.
            BigDecimal sum = inventorySurplusSums.get(income);
            return new ProductValue(sum != null ? sum : BigDecimal.ZERO, income.getAmount());
        } else {
            return income.getProductValue();
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void processUnderflow(@Nullable TransactionWrapper firstIncome, @NotNull BigDecimal previousPosition, @NotNull BigDecimal currentPosition) {
        // Underflow is charged to the first income only if that income predates the writeoff.
        // Otherwise the part past the start of the queue is silently left out of currentSum and
        // incomeMap.
        if (firstIncome != null && currentWriteoff != null && firstIncome.getDate().before(currentWriteoff.getDate())) {
            processIncome(firstIncome, previousPosition, currentPosition);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void processOverflow(@Nullable TransactionWrapper lastIncome, @NotNull BigDecimal previousPosition, @NotNull BigDecimal currentPosition) {
        // Overflow is charged to the last income at its average cost, so the last income's price
        // extends beyond its own amount.
        if (lastIncome != null) {
            processIncome(lastIncome, previousPosition, currentPosition);
        }
    }

    private static DisplayableException createIncomeOnNegativeException(TransactionWrapper income) {
        // The two localized templates are concatenated, so the arguments must fit the placeholders
        // from both in order: account, product, type, number, date.
        final String errorTemplate = LocalizationUtil.getMessage(RestoServerErrors.ComeToNegativeBalancesAreNotAllowed) + LocalizationUtil.getMessage(RestoServerResources.WarehouseProductOperation);
        return new DisplayableException(
                MessageFormat.format(errorTemplate, Named.FUNCTION_NAME.apply(income.getAccount()), Named.FUNCTION_NAME.apply(income.getProduct()), LocalizationUtil.getEnumName(income.getType()), income.get().getNum(), income.getDate()));
    }

    /**
     * Обрабатывает списание излишка. Отрабатывает списание в стоимости соответствующего прихода, либо в нуль
     * если приход не найден.
     *
     * @param inventorySurplus инвентаризационный излишек
     * @param income           последний приход товара на продаже и до даты
     */
    public void processInventorySurplus(TransactionWrapper inventorySurplus, TransactionWrapper income) {
        // Сумма списанных единиц
        BigDecimal amount = inventorySurplus.getAmount();

        BigDecimal sum;
        // A null income means no priced income before the surplus. The surplus is then written off
        // at zero and stored as zero.
        if (income != null) {
            // Если приход в наличии, то высчитываем чему равняется списание излишка по
            // общей стоимости прихода излишка
            sum = getProductValue(income).getAverageProductSum(amount);

            // вообразим, что приходило amount товара по стоимости sum
            callback.processWriteoff(inventorySurplus, Collections.singletonList(
                    Pair.create(income, new ProductValue(sum, amount).negate())
            ), null, sum);
        } else {
            // Прихода под этот ценник нет, а значит списание в нуль
            sum = BigDecimal.ZERO;
            // Income and sum are both empty or zero here, but the callback is still invoked so
            // every surplus produces a writeoff event.
            callback.processWriteoff(inventorySurplus, Collections.emptyList(), null, sum);
        }

        // Сохраняем списанный излишек в промежуточный результат
        inventorySurplusSums.put(inventorySurplus, sum);
    }

    /**
     * Передает последний приход в колбек
     */
    public void processLastIncome(TransactionWrapper lastIncome) {
        callback.processLastIncome(lastIncome);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String toString() {
        return String.format("SummarizingTransactionQueueCallback{allowIncomeOnNegative=%s, inventorySurplusSums=%s, currentSum=%s, currentWriteoff=%s, currentIncome=%s, callback=%s}",
                allowIncomeOnNegative, inventorySurplusSums, currentSum, currentWriteoff, currentIncome, callback);
    }

    /**
     * Добавляет уже имеющийся списанный излишек и его сумму в промежуточные вычисления
     *
     * @param inventorySurplus - списанный инвентаризационный излишек
     */
    public void addExistingInventorySurplus(TransactionWrapper inventorySurplus) {
        // Seeds the sum from the already stored transaction, so later computed-cost incomes use it
        // without recomputing. A later processInventorySurplus for the same key overwrites it.
        inventorySurplusSums.put(inventorySurplus, inventorySurplus.getSum());
    }
}
