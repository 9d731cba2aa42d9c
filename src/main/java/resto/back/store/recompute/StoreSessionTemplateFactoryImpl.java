/*
 * Returns a new default StoreSessionTemplateImpl on each call.
 */
package resto.back.store.recompute;

/**
 * Фабрика для {@link StoreSessionTemplate}
 */
public class StoreSessionTemplateFactoryImpl implements StoreSessionTemplateFactory {
    @Override
    public StoreSessionTemplate create() {
        return new StoreSessionTemplateImpl();
    }
}
