/*
 * Base for functions that map one item to a result, given a CalculationContext.
 */
package resto.incentive;

import resto.incentive.context.CalculationContext;

public abstract class ItemFunction<T, R> {
    public abstract R apply(T item, CalculationContext context);
}
