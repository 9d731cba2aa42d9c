package resto.back.store.recompute.service.fifo;

import java.math.BigDecimal;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.back.accounting.TransactionWrapper;
import resto.back.store.recompute.ProductValue;
import resto.utils.Pair;

/**
 * Callback, получающий результаты вычислений {@link FIFOAccountingMethodProcessor#computeCosts}
 */
interface FifoCallback {
    /**
     * Результат обработки одной транзакции списания.
     *
     * @param writeoff      транзакция списания
     * @param incomesMap    приходы, из которых произведено списание, с их параметрами
     * @param currentIncome текущий приход после списания (может быть {@code null})
     * @param writeoffSum   сумма списания
     */
    void processWriteoff(@NotNull TransactionWrapper writeoff, @NotNull List<Pair<TransactionWrapper, ProductValue>> incomesMap,
                         @Nullable TransactionWrapper currentIncome, @NotNull BigDecimal writeoffSum);

    /**
     * Вызывается для текущего прихода очереди после обработки всех списаний.
     *
     * @param income транзакция прихода
     */
    void processLastIncome(TransactionWrapper income);

}
