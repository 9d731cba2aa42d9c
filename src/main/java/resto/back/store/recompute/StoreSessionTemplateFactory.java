package resto.back.store.recompute;

/**
 * Фабрика для {@link StoreSessionTemplate}
 */
public interface StoreSessionTemplateFactory {
    /**
     * Returns a template with default settings. StoreSessionTemplate.create() calls it.
     */
    StoreSessionTemplate create();
}
