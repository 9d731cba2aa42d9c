/*
 * On a chain import, copies the stored product's size scale, size factors and disabled sizes onto
 * the incoming product with the same id. The incoming values for these three properties are
 * therefore ignored whenever the product already exists. New products and non-import contexts pass
 * unchanged, and REPLICATE is returned in every case.
 */
package resto.back.store.compatibility;

import org.jetbrains.annotations.NotNull;

import resto.back.store.Product;
import resto.core.RestoServiceLocator;
import resto.db.EntityManager;
import resto.replication.ReplicationContext;
import resto.replication.processor.AbstractDataProcessor;
import resto.replication.processor.EntityReplicationAction;

/**
 * При импорте в сети сохраняет у продукта шкалу размеров, коэффициенты размеров
 * и отключенные размеры уже имеющегося в базе продукта.
 */
public class ProductScaleSizeCompatibilityProcessor extends AbstractDataProcessor<Product> {

    /**
     * Public constant, and the value getChangeId returns.
     */
    public static final String CHANGE_ID = "ProductScaleSizeCompatibilityProcessor";

    public ProductScaleSizeCompatibilityProcessor() {
        super(Product.class);
    }

    @Override
    protected EntityReplicationAction processReplicatable(@NotNull Product newEntity, ReplicationContext replicationContext) {
        if (isImportingOnChain(replicationContext)) {
            final EntityManager entityManager = RestoServiceLocator.get(EntityManager.class);
            final Product oldEntity = entityManager.get(Product.class, newEntity.getId());
            // A null lookup means the product is new, so its incoming size settings are kept.
            if (oldEntity != null) {
                newEntity.setProductScale(oldEntity.getProductScale());
                newEntity.setProductSizeFactors(oldEntity.getProductSizeFactors());
                // All three properties are copied together, so the scale, factors and disabled
                // sizes stay consistent with one another.
                newEntity.setDisabledProductSizes(oldEntity.getDisabledProductSizes());
            }
            return EntityReplicationAction.REPLICATE;
        }
        return EntityReplicationAction.REPLICATE;
    }

    @Override
    public String getChangeId() {
        return CHANGE_ID;
    }
}
