package resto.replication.backoffice;

import resto.db.DataClass;

/**
 * Any status other than SUCCESS or SUCCESS_ALREADY_REGISTERED makes the slave skip its local
 * registration update.
 */
@DataClass
public enum SlaveRegistrationStatus {
    /**
     * Регистрация прошла успешно.
     */
    SUCCESS,

    /**
     * Не найден код организационной единицы.
     */
    ERROR_DEPARTMENT_NOT_FOUND,

    /**
     * Нода уже зарегистрирована
     */
    SUCCESS_ALREADY_REGISTERED,

    /**
     * Невозможно перерегистрировать узел.
     */
    ERROR_CANT_REREGISTER_NODE,

    /**
     * Невозможно перерегистрировать организационную единицу.
     */
    ERROR_CANT_REREGISTER_DEPARTMENT,

    /**
     * Узел не зарегистрирован в ЦБ.
     */
    ERROR_NODE_NOT_REGISTERED,

    /**
     * Ошибка регистрации на сервере ЦБ.
     */
    ERROR
}
