package resto.front.card_processing;

import resto.db.DataClass;

/**
 * A card type recognized from magnetic track data; each factory returns its own implementation.
 */
@DataClass
public interface BaseCard {

	/**
	 * Возвращает описание типа карты.
	 * @return Тип карты.
	 */
	String getCardType();
}
