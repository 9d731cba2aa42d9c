/*
 * Keeps document producers stable during chain replication of producer documents. On import to the
 * chain, the incoming document gets its producers restored from the copy already stored through
 * the EntityManager, and it is then replicated. On export it is replicated as is, and any other
 * context falls back to the base processor.
 */
package resto.back.store.producer.compatibility;

import org.jetbrains.annotations.NotNull;

import resto.back.documents.AbstractDocument;
import resto.back.store.producer.ProducerDocument;
import resto.db.EntityManager;
import resto.db.TypesUtil;
import resto.replication.ReplicationContext;
import resto.replication.processor.AbstractDataProcessor;
import resto.replication.processor.EntityReplicationAction;

/**
 * Процессор для обеспечения совместимости сохранения производителей документов с предыдущими версиями.
 */
public class DocumentProducerCompatibilityProcessor extends AbstractDataProcessor<ProducerDocument> {

    public static final String CHANGE_ID = "DocumentProducerCompatibilityProcessor";
    @NotNull
    private final EntityManager em;

    public DocumentProducerCompatibilityProcessor(@NotNull EntityManager entityManager) {
        super(ProducerDocument.class);
        em = entityManager;
    }

    @Override
    protected EntityReplicationAction processReplicatable(
            @NotNull ProducerDocument entity,
            ReplicationContext replicationContext) {
        if(isImportingOnChain(replicationContext)) {

            //При импорте подставляем в документ уже сохраненных производителей.
            @SuppressWarnings("unchecked")
            AbstractDocument<?> document = (AbstractDocument) entity;
            // The stored document is looked up by the incoming entity's data class and id, and it
            // is handed to restoreProducers exactly as loaded; what happens when no stored copy
            // exists is left to that method.
            AbstractDocument<?> existingDocument = (AbstractDocument)em.get(TypesUtil.getDataClass(document), entity.getId());
            entity.restoreProducers(existingDocument);

            return EntityReplicationAction.REPLICATE;
        } else if (isExportingOnChain(replicationContext)) {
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
