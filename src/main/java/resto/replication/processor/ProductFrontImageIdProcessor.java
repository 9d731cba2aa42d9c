/*
 * When isImportingOnChain holds, copies the front image of the product tree entity already stored
 * under the same id onto the incoming entity, replacing whatever image it carried. An entity with
 * no stored copy keeps its incoming image, and every entity is replicated.
 */
package resto.replication.processor;

import org.jetbrains.annotations.NotNull;

import resto.back.store.ProductTreeEntity;
import resto.core.RestoServiceLocator;
import resto.db.EntityManager;
import resto.replication.ReplicationContext;

//При импорте на чейн процессор берёт фронт-картинку из уже сохранённого в базе объекта.
public class ProductFrontImageIdProcessor extends AbstractDataProcessor<ProductTreeEntity>{

    public ProductFrontImageIdProcessor() {
        super(ProductTreeEntity.class);
    }

    @Override
    protected EntityReplicationAction processReplicatable(@NotNull ProductTreeEntity entity, ReplicationContext replicationContext) {
        if (isImportingOnChain(replicationContext)) {
            EntityManager em = RestoServiceLocator.get(EntityManager.class);
            ProductTreeEntity existingProduct = em.get(ProductTreeEntity.class, entity.getId());
            if (existingProduct != null) {
                entity.setFrontImage(existingProduct.getFrontImage());
            }
        }
        return EntityReplicationAction.REPLICATE;
    }
}
