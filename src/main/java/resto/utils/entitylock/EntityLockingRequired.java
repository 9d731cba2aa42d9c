package resto.utils.entitylock;

/**
 * Сущности этого класса читаются и изменяются под блокировкой {@link EntityLockManager}.
 */
public interface EntityLockingRequired {
}
