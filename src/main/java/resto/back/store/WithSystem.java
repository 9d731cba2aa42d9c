package resto.back.store;

/**
 * Интерфейс сущностей, которые могут быть системными.
 */
public interface WithSystem {
    /**
     * Marks whether the entity is a system one.
     */
    boolean isSystem();
}
