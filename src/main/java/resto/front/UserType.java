/*
 * Lists the kinds of user the system distinguishes.
 */
package resto.front;

/**
 * Тип пользователя
 */
public enum UserType {
    SUPPLIER,
    EMPLOYEE,
    CLIENT,
    PLUGIN_USER,
    SYSTEM,
    INTERNAL_STORE,
    CONNECTION_GROUP,
}
