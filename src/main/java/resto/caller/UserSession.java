package resto.caller;

import resto.front.User;
import resto.permissions.Authorizer;
import resto.permissions.RestoSecurityException;

/**
 * Объект этого типа описывает пользовательскую сессию
 */
public interface UserSession {

    /**
     * Проверить, хватает ли прав для совершения данной операции
     *
     * @param authorizer авторизатор
     * @throws resto.permissions.RestoSecurityException
     *          если текущей сессии пользователя
     *          не хватает для совершения авторизуемых действий
     */
    public void authorize(final Authorizer authorizer) throws RestoSecurityException;

    /** Возвращает пользователя, инициировавшего текущую сессию */
    User getUser();

    /** Возввращает пользователя, инициировавшего текущую сессию, либо NULL, если такого нет */
    User getUserSafe();

    /** Узнать, была ли авторизация по пин-коду */
    boolean isLoggedByPin();

}
