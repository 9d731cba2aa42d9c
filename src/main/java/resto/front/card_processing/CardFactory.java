package resto.front.card_processing;

/**
 * Интерфейс фабрики для разбора данных с магнитной карты.
 */
public interface CardFactory {
	/**
	 * Returns null when the track data is not this factory's card type.
	 */
	BaseCard parse(MagnetTrackData trackData);
}
