package resto.localization.enums;

/**
 * Перечисление, у значений которого есть локализованное описание
 * (см. {@link resto.localization.LocalizationUtil#getEnumDescription}).
 */
public interface LocalizableDescription {
}
