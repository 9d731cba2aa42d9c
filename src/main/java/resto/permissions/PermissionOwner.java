package resto.permissions;

/**
 * getJS calls hasPermission once per Permission value to build the front-end permission map.
 */
public interface PermissionOwner {

    /**
     * @return Имеет ли пользователь переданное право доступа
     */
    boolean hasPermission(Permission permission);

    /**
     * Кроме привилегии, для сотрудника проверяется также его зона ответственности.
     * @return Имеет ли пользователь переданное право доступа с учетом зоны ответственности
     */
    boolean hasPermissionWhereResponsible(Permission permission);

}
