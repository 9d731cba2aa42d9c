package resto.localization;

/**
 * Ключ локализованного сообщения: идентификатор строки в наборах ресурсов.
 */
public interface LocalizedMessages {

    /**
     * Id looked up in the message source by LocalizationUtil.getMessage.
     */
    String getResId();
}
