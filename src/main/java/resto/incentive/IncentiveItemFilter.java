package resto.incentive;

import java.util.Collection;

import org.jetbrains.annotations.NotNull;

import resto.front.User;
import resto.incentive.context.CalculationContext;

/**
 * Фильтр элементов (блюд, заказов), по которым считается мотивация сотрудника.
 * Фильтр удаляет из переданной коллекции неподходящие элементы.
 *
 * @param <T> тип фильтруемых элементов
 */
public abstract class IncentiveItemFilter<T> {

    /** Название фильтра (для журнала) */
    @NotNull
    private final String name;

    /**
     * The name is used only for logging and toString. Filtering works in place, so the items
     * passed to filter must be a modifiable collection.
     */
    protected IncentiveItemFilter(@NotNull String name) {
        this.name = name;
    }

    /**
     * Удаляет из items элементы, не подходящие программе program для сотрудника employee.
     */
    public abstract void filter(Collection<T> items, IncentiveProgram program, CalculationContext context, User employee);

    @NotNull
    public String getName() {
        return name;
    }

    @Override
    public String toString() {
        return name;
    }
}
