package resto.event;

import java.util.HashMap;
import java.util.Map;

import resto.db.DataClassEntityField;
import resto.db.hibernate.type.WithEnumDbString;
import resto.localization.enums.LocalizableName;
import resto.localization.enums.LocalizableShortName;
import resto.utils.Exceptions;

/**
 * Тип пользовательского события. Тип события задается до 6 символьным идентификатором, заданном в конструкторе.
 */
@DataClassEntityField
public enum UserActionEventType implements LocalizableName, LocalizableShortName, WithEnumDbString {
    ADVANCE("ADV", "Аванс по зарплате", "Ав.", true),
    BONUS("BONUS", "Премия", "Бон.", true),
    CARD_AUTHORIZATION("CrAE", "Авторизация картой", "Авт.к.", true),
    CASHIER_SESSION_OPEN("CSOE", "Открытие кассовой смены", "Откр.к.с."),
    CASHIER_SESSION_CLOSE("CSCE", "Закрытие кассовой смены", "Закр.к.с."),
    ORDER_DELETE("ODlE", "Удаление заказа", "Уд.з.", true),
    ORDER_DISCOUNT("ODsE", "Добавление скидки", "Доб.ск."),
    ORDER_OPEN("OOpE", "Открытие нового стола", "Откр.ст.", true),
    ORDER_PAYMENT("OPyE", "Оплата заказа", "Опл."),
    ORDER_PRECHEQUE("OPcE", "Распечатка пречека", "Расп.преч.", true),
    ORDER_PREPAY("OPpE", "Внесение предоплаты", "Вн.пр."),
    ORDER_PRINT("OPnE", "Печать блюд", "П.бл.", true),
    PAY_COLLECTION("PAYCOL", "Инкассация", "Инк."),
    PAY_IN("PAYIN", "Внесение наличных", "Вн.нал."),
    PAY_OUT("PAYOUT", "Изъятие наличных", "Из.нал."),
    PENALTY("PENAL", "Штраф", "Штр.", true),
    PERSONAL_SESSION_OPEN("PSOE", "Открытие личной смены", "Откр.л.с."),
    PERSONAL_SESSION_CLOSE("PSCE", "Закрытие личной смены", "Закр.л.с."),
    PIN_AUTHORIZATION("PiAE", "Авторизация PIN-кодом", "Авт.PIN", true),
    ORDER_STORNO("Storn", "Сторнирование чека", "Сторн.", true),
    SESSION_CLOSE("CSE", "Закрытие смены", "Закр.с."),
    SESSION_OPEN("OSE", "Открытие смены", "Откр.с."),
    PENALTY_CANCEL("PCANC", "Отмена штрафа", "Отм. шт."),
    BONUS_CANCEL("BCANC", "Отмена премии", "Отм. прем."),
    BACK_LOGIN("BALOG", "Авторизация в Office", "АвтOffice", true),
    BACK_LOGOUT("BLOUT", "Выход из Office", "ВыхOffice", true),
    DOCUMENT_CREATION("DOCCR", "Создание документа", "ДокСозд", true),
    DOCUMENT_MODIFICATION("DOCMD", "Модификация документа", "ДокМод", true),
    DOCUMENT_DELETION("DOCDL", "Удаление документа", "ДокУд", true),
    DOCUMENT_UNDELETION("DOCUD", "Отмена удаления документа", "ДокОтмУд", true),
    DOCUMENT_PROCESSING("DOCPRC", "Проведение документа", "ДокПров", true),
    DOCUMENT_UNPROCESSING("DOCUNP", "Распроведение документа", "ДокРаспров", true),
    RESERVE_CREATION("RESCR", "Создание резерва", "РезСозд.", true),
    RESERVE_MODIFICATION("RESMD", "Модификация резерва", "РезМод", true),
    RESERVE_CLOSE("RESDL", "Удаление резерва", "РезУд", true);

    /**
     * Ids are stored as the enum's database string, so each constant's id must fit in this many
     * characters; the constructor rejects longer ones.
     */
    public static final int MAX_ID_LENGTH = 6;
    private static final Map<String, UserActionEventType> TYPES;//Все типы
    private static final Map<String, UserActionEventType> PURGEABLE_TYPES;//Все удаляемые события

    static {
        PURGEABLE_TYPES = new HashMap<String, UserActionEventType>();
        TYPES = new HashMap<String, UserActionEventType>();
        for (UserActionEventType type : values()) {
            // Ids are case-sensitive keys, so "CSE" and "CSOE" are distinct; only exact repeats
            // are rejected.
            if (TYPES.containsKey(type.getId())) {
                throw Exceptions.illegalState("Duplicate type ids for %s and %s", TYPES.get(type.getId()), type);
            }
            TYPES.put(type.getId(), type);
            // The purgeable map is a subset of TYPES keyed by the same id, filled in the same pass
            // so the two can never disagree.
            if (type.isPurgeable()) {
                PURGEABLE_TYPES.put(type.getId(), type);
            }
        }
    }

    /**
     * Конструктор
     * @param id идентификатор
     * @param name имя
     * @param shortName краткое имя
     */
    UserActionEventType(String id, String name, String shortName) {
        // Types declared without the flag are kept, not purged.
        this(id, name, shortName, false);
    }

    /**
     * Конструктор
     * @param id    идентификатор
     * @param name  имя
     * @param shortName краткое имя
     * @param deleteable удалять ли событие с таким типом при заполнении
     */
    UserActionEventType(String id, String name, String shortName, boolean deleteable) {
        // The name and short name are passed in but not stored here; only the id and the flag are
        // kept.
        purgeable = deleteable;
        // A seven-character id such as "PAYCOLL" would throw here and abort loading of the enum.
        if (id.length() > MAX_ID_LENGTH) {
            throw Exceptions.illegalArgument("Type id is too long: %s", id);
        }
        this.id = id;
    }

    @Override
    public String getEnumDbString() {
        // The id, not the constant name, is what reaches the database, so renaming a constant is
        // harmless but changing its id orphans stored rows.
        return getId();
    }

    /**
     * Получение идентификатора типа события
     * @return идентификатор типа события
     */
    public String getId() {
        return id;
    }

    /**
     * Получить тип из строки события, иначе ругнаться
     * @param id идентификатор
     * @return тип
     * @throws IllegalArgumentException если не удалось получить тип
     */
    public static UserActionEventType getById(String id) {
        // Lookup is exact; null or an unknown id falls through to the exception rather than
        // returning null.
        UserActionEventType type = TYPES.get(id);
        if (type != null) {
            return type;
        }
        throw Exceptions.illegalArgument("Undefined event type: %s", id);
    }

    /**
     * удалять ли событие с таким типом при заполнении
     * @return удалять ли событие с таким типом при заполнении
     */
    public boolean isPurgeable() {
        return purgeable;
    }

    /**
     * Получить карту типов, которые можно удалить
     * @return  карта типов, которые можно удалить
     */
    public static Map<String, UserActionEventType> getPurgeableTypes() {
        // The shared static map itself is returned, so callers must not modify it.
        return PURGEABLE_TYPES;
    }

    /*Идентификатор*/
    private String id;
    /*Флаг - удалять ли событие с таким типом при заполнении*/
    private boolean purgeable;
}
