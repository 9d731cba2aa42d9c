package resto.back.store.compatibility;

import org.jetbrains.annotations.NotNull;

import resto.back.store.ProductTreeEntity;
import resto.back.store.TaxCategory;
import resto.replication.ReplicationContext;
import resto.replication.processor.AbstractDataProcessor;
import resto.replication.processor.EntityReplicationAction;
import resto.utils.ProductHelper;

/**
 * Процессор, проставляющий категорию НДС по значению поля ndsReplicated
 * для продуктов, реплицируемых в чейн-узел.
 */
public class ProductTaxCategoryProcessor extends AbstractDataProcessor<ProductTreeEntity> {

    public ProductTaxCategoryProcessor() {
        super(ProductTreeEntity.class);
    }

    /**
     * Always returns REPLICATE, so this processor never blocks or skips a product; it only adjusts
     * the tax category, and only for chain-node targets.
     */
    @Override
    protected EntityReplicationAction processReplicatable(@NotNull ProductTreeEntity entity,
                    ReplicationContext replicationContext) {

        // категорию НДС вычисляем только при репликации в чейн-узел
        if (replicationContext.getSourceTargetPair().getTarget().isChainNode()) {
            // получаем или создаем категорию НДС по значению ndsReplicated
            TaxCategory taxCategory = ProductHelper.getOrCreateTaxCategory(entity.getNdsReplicated());
            // The category is derived from ndsReplicated, so any tax category already on the
            // entity is replaced when replicating to a chain node.
            entity.setTaxCategory(taxCategory);
        } else {
            // иначе просто переустанавливаем текущую категорию
            entity.setTaxCategory(entity.getTaxCategory());
        }

        return EntityReplicationAction.REPLICATE;
    }

    /**
     * @return уникальный идентификатор процессора в приложении
     */
    @Override
    public String getChangeId() {
        return "ProductTaxCategoryProcessor";
    }
}
