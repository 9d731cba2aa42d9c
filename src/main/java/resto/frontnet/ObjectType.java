package resto.frontnet;

import resto.db.DataClass;

/**
 * Тип помещаемой в ObjectCreatorEntity сущности
 */
@DataClass
public enum ObjectType {
    /**
     * Баланс блюд для фронталок
     */
    FRONT_BALANCES,

    /**
     * Явка сотрудника
     */
    EMPLOYEE_ATTENDANCE,

    /**
     * Сохранение объекта, переданного по значению
     */
    BY_VALUE
}
