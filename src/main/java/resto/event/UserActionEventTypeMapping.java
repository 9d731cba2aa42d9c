package resto.event;

import resto.db.hibernate.type.EnumStringMapping;

/**
 * Преобразование из имени типа события пользовательских действий в БД и обратно. Использует {@link resto.event.UserActionEventType}
 */
public class UserActionEventTypeMapping extends EnumStringMapping<UserActionEventType> {
    /**
     * Длина строки в которой сохраняется тип события действия пользователя
     */
    public static final int MAX_LENGTH = 20;

    /**
     * Конструктор
     */
    public UserActionEventTypeMapping() {
        // Column width is 20 characters, wider than the 6-character id limit of the enum.
        super(UserActionEventType.class, MAX_LENGTH);
    }
}
