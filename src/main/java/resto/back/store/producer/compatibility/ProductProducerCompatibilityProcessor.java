/*
 * Translates between the single legacy producer field and the producer set of product tree
 * entities during chain replication. Imports fold the legacy producer into the set and clear the
 * legacy field. Exports do the reverse: they keep only the first producer in order and clear the
 * set. Other contexts go to the base processor, and both chain directions return REPLICATE.
 */
package resto.back.store.producer.compatibility;

import com.google.common.collect.Iterables;

import java.util.HashSet;
import java.util.Set;

import org.jetbrains.annotations.NotNull;

import resto.back.store.ProductTreeEntity;
import resto.front.User;
import resto.replication.ReplicationContext;
import resto.replication.processor.AbstractDataProcessor;
import resto.replication.processor.EntityReplicationAction;
import resto.utils.log4j.RestoLogger;

/**
 * Процессор для обеспечения совместимости производителей товаров с предыдущими версиями.
 */
public class ProductProducerCompatibilityProcessor extends AbstractDataProcessor<ProductTreeEntity> {
    private static final RestoLogger LOG = RestoLogger.getLogger();
    public static final String CHANGE_ID = "ProductProducerCompatibilityProcessor";

    public ProductProducerCompatibilityProcessor() {
        super(ProductTreeEntity.class);
    }

    @Override
    protected EntityReplicationAction processReplicatable(
            @NotNull ProductTreeEntity entity,
            ReplicationContext replicationContext) {
        if(isImportingOnChain(replicationContext)) {
            User producer = entity.getProducerOld();
            Set<User> producers = entity.getProducers();
            // A missing set is replaced by an empty one so that the legacy producer can still be
            // added; the new set is stored on the entity only when a producer is actually added.
            if (producers == null)
                producers = new HashSet<>();

            if (producer != null) {
                //Если при импорте пришел старый производитель, заменяем его у нас новым, если в новом ещё нет такого.
                entity.setProducerOld(null);
                // If the legacy producer is already in the set, only the legacy field is cleared
                // and the set is left untouched.
                if (!producers.contains(producer)) {
                    if (LOG.isDebugEnabled()) {
                        //Добавляем его в список, нужно логировать факт появления производителя после импорта такого старого товара
                        LOG.debug(String.format("Adding new producer %s to %s of %s", producer, producers, entity));
                    }
                    producers.add(producer);
                    entity.setProducers(producers);
                }
            }
            return EntityReplicationAction.REPLICATE;
        } else if (isExportingOnChain(replicationContext)) {
            // Example: with ordered producers A and B, the export carries only A in the legacy
            // field and B is lost; an empty ordering yields null, so no producer is sent.
            User producer = Iterables.getFirst(entity.getProducersOrdered(), null);
            entity.setProducers(null);
            entity.setProducerOld(producer);
            return EntityReplicationAction.REPLICATE;
        }else {
            return super.processReplicatable(entity, replicationContext);
        }
    }

    @Override
    public String getChangeId() {
        return CHANGE_ID;
    }
}
