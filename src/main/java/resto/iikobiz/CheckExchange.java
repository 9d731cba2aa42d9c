package resto.iikobiz;

import resto.db.DataClass;

@DataClass
public enum CheckExchange {
    /**
     * Все хорошо, iiKo.net и iiKo.biz между собой общаются
     */
    ALLOWED,
    /**
     * Что-то сломалось, возможно ошибка подключения к iiKo.Biz или iiKo.Net
     */
    NOT_ALLOWED,

    /**
     * Ничего не известно об общении орг-ции с iiKo.net, проверка еще не проводилась
     */
    UNKNOWN,
    /**
     * Проверка отключена, то есть что iiKo.net, что iiKo.biz не подключены.
     */
    CHECK_DISABLED;

    /**
     * Only ALLOWED or NOT_ALLOWED come from a boolean; UNKNOWN and CHECK_DISABLED must be chosen
     * explicitly by the caller.
     */
    public static CheckExchange fromBoolean(boolean isAllowed) {
        return (isAllowed ? ALLOWED : NOT_ALLOWED);
    }


}
