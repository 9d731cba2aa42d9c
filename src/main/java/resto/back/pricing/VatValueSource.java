package resto.back.pricing;

import resto.db.DataClassEntityField;

/**
 * Источник данных для определения ставки НДС.
 * 
 */
@DataClassEntityField
public enum VatValueSource {

	/**
	 * Исходная ставка НДС данной товарной позиции.
	 */
	ORIGINAL,
	/**
	 * Ставка НДС, заданная в товаре.
	 */
	PRODUCT,
	/**
	 * Ставка НДС кастомная.
	 */
	CUSTOM,

}
