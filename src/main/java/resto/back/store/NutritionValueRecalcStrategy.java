/*
 * Two named recalculation strategies; no behavior is attached to them here.
 */
package resto.back.store;

public enum NutritionValueRecalcStrategy {
    RECALC_USAGES,
    RECALC_INGREDIENTS
}
