package resto.back.store.recompute.dao;

import java.math.BigDecimal;
import java.util.Date;
import java.util.List;

import org.jetbrains.annotations.NotNull;

import resto.back.accounting.TransactionWrapper;
import resto.back.reports.StoreProductPair;
import resto.chain.corporation.DepartmentEntity;

public interface IncomesDao {

    /**
     * Вернуть список приходных операций, необходимых для списания <code>totalAmount</code> продуктов на дату <code>date</code>
     *
     * @param date        дата
     * @param totalAmount количество продукта, которое необходимо списать
     * @param product     продукт и склад, как ключ
     * @return список транзакций
     */
    @NotNull
    List<TransactionWrapper> getCurrentIncomes(@NotNull Date date,
                                               @NotNull BigDecimal totalAmount,
                                               @NotNull StoreProductPair product);

    /**
     * Проверяет, можно ли изменять метод учета для переданного департамента
     *
     * @param departmentEntity департамент, для которого проверяется возможность изменения метода учета
     * @return true, если метод учета можно изменить, иначе false
     */
    boolean isAccountingMethodChangeable(DepartmentEntity departmentEntity);
}
