package resto.incentive.settings;

import java.util.Collection;
import java.util.Collections;
import java.util.List;

import resto.back.sales.IncentiveBase;
import resto.incentive.IncentiveItemFilter;
import resto.incentive.IncentiveProgram;
import resto.incentive.context.CalculationContext;

/**
 * Настройки программы мотивации для данных определенного типа
 *
 * @param <T> Тип обрабатываемых данных
 */
public abstract class SpecificItemTypeSettings<T extends IncentiveBase> {

    /**
     * The list is kept by reference, not copied, so later changes by the caller to the list passed
     * in show through getFilters.
     */
    private final List<IncentiveItemFilter<T>> filters;

    protected SpecificItemTypeSettings(List<IncentiveItemFilter<T>> filters) {
        this.filters = filters;
    }

    /**
     * Возвращем набор подходящих по типу событий из контекста.
     *
     * @param context Контекст расчета программы сотрудника
     * @return Коллекция событий подходящих под тип настроек
     */
    public abstract Collection<T> getItemsFromContext(CalculationContext context);

    /**
     * Возвращает фильтры типа данных
     *
     * @return фильтры для данного типа данных
     */
    public List<IncentiveItemFilter<T>> getFilters() {
        // Callers get a read-only view; modifying it throws UnsupportedOperationException, but it
        // still reflects the underlying list.
        return Collections.unmodifiableList(filters);
    }

    /**
     * Позволяет инициализировать контекст расчета специфичными для данного типа настроек данными
     *
     * @param program        Программа для которой производится рассчет
     * @param context        Контекст для расчета
     * @param loadDataFromDb Признак того, что данные загружались из БД (для оптимизации)
     */
    public void initContext(IncentiveProgram program, CalculationContext context, boolean loadDataFromDb) {
    }
}
