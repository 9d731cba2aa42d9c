package resto.replication.processor;

import java.util.Objects;

import org.jetbrains.annotations.NotNull;

import resto.back.documents.DocumentStatus;
import resto.back.sales.ClosedSessionDocument;
import resto.core.RestoServiceLocator;
import resto.db.EntityManager;
import resto.db.Guid;
import resto.replication.ReplicationContext;
import resto.utils.log4j.RestoLogger;

/**
 * Обеспечивает совместимость дублирующихся ClosedSessionDocument со старыми РМС.<br/>
 * При импорте на чейн документу с пустой сессией возвращается сессия сохраненного на чейне документа;
 * при экспорте с чейна у удаленного документа сессия заменяется на Guid.EMPTY.
 */
public class ClosedSessionDocumentDuplicateCompatibilityProcessor extends AbstractDataProcessor<ClosedSessionDocument> {
    private static final RestoLogger LOG = RestoLogger.getLogger();

    private static final String CHANGE_ID = "ClosedSessionDocumentDuplicateCompatibilityProcessor";

    /**
     * Registers the processor for ClosedSessionDocument only; the direction checks below decide
     * whether anything is changed.
     */
    public ClosedSessionDocumentDuplicateCompatibilityProcessor() {
        super(ClosedSessionDocument.class);
    }

    @Override
    protected EntityReplicationAction processReplicatable(@NotNull ClosedSessionDocument entity, ReplicationContext replicationContext) {
        if (entity == null)
            throw new IllegalArgumentException("Argument for @NotNull parameter 'entity' of resto/replication/processor/ClosedSessionDocumentDuplicateCompatibilityProcessor.processReplicatable must not be null");
        EntityManager em = RestoServiceLocator.get(EntityManager.class);
        if (isImportingOnChain(replicationContext)) {
            // Only an empty session is restored; a document arriving with a real session keeps it
            // even if the chain copy differs.
            if (Objects.equals(entity.getSessionId(), Guid.EMPTY)) {
                ClosedSessionDocument chainEntity = em.get(ClosedSessionDocument.class, entity.getId());
                // A document the chain has never seen has no stored session to restore, so it is
                // replicated with the empty session.
                if (chainEntity != null) {
                    //документ уже есть в чейне - восстановим сессию из сохраненного документа
                    entity.setSessionId(chainEntity.getSessionId());
                }
            }
            return EntityReplicationAction.REPLICATE;
        } else if (isExportingOnChain(replicationContext)) {
            // Only deleted documents lose their session; live documents keep it so the receiving
            // RMS can link them.
            if (entity.getStatus() == DocumentStatus.DELETED) {
                //старые РМС не принимают удаленный документ с сессией, для которой уже есть документ
                LOG.warn.format("Replacing sessionId %s with %s in document to avoid errors on old RMS: %s", entity.getSessionId(), Guid.EMPTY, entity);
                entity.setSessionId(Guid.EMPTY);
            }
            return EntityReplicationAction.REPLICATE;
        } else {
            // Directions other than chain import and export fall back to the base processing
            // unchanged.
            return super.processReplicatable(entity, replicationContext);
        }
    }

    @Override
    public String getChangeId() {
        return CHANGE_ID;
    }
}
