package resto.back.store.recompute;

import resto.db.DataClassEntityField;

/**
 * Decides whether a recipe describes one unit of the base product or one unit of a specific size.
 */
@DataClassEntityField
public enum ProductSizeAssemblyStrategy {

	/**
	 * Рецепт будет один и тот же для всех
	 * размеров данного Product
	 * (не зависит от размеров), в рецепте
	 * указывается точный состав на единицу
	 * исходного продукта.
	 */

	COMMON,

	/**
	 * Рецепт отдельный для каждого размера данного
	 * продукта, в рецепте указывается состав на единицу
	 * размера продукта.
	 */

	SPECIFIC
}
