package resto.localization.enums;

/**
 * Перечисление, у значений которого есть локализованное имя
 * (см. {@link resto.localization.LocalizationUtil#getEnumName}).
 */
public interface LocalizableName {
}
