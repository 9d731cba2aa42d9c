package resto.iikobiz.testConnection;

import resto.db.DataClass;
import resto.localization.enums.LocalizableName;

@DataClass
public enum ConnectionFailReason implements LocalizableName {
    /*
    Если нужно добавить новая причина ошибки, то нужно добавить ее в коллекцию messages_ru.properties и messages_en.properties
    где ключ этой ошибки будет такой же как само значение константы
     */
    TIMEOUT,
    /**
     * Each name doubles as the message key, so renaming a constant also requires renaming its key
     * in both property files.
     */
    RABBIT_MQ_CONNECTION,
    RABBIT_MQ_AUTHENTICATION,
    ORGANIZATION_IS_NOT_REGISTERED,
    RMS_API_CONNECTION

}
