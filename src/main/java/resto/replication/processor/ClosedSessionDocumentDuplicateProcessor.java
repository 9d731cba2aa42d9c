/*
 * Resolves two ClosedSessionDocuments that exist for the same session while documents replicate,
 * with the action chosen by the direction in the replication context. On import to the chain, an
 * incoming document that clashes with a live document of the same session is stored as deleted,
 * and replication with its department is forced right away. On import to an RMS, the existing live
 * duplicate is deleted so that the incoming one wins. On export from the chain, a deleted document
 * has its lastModifyNode cleared, and every branch returns REPLICATE, so documents are adjusted
 * but never dropped.
 */
package resto.replication.processor;

import java.util.Collections;
import java.util.Objects;

import org.jetbrains.annotations.NotNull;

import resto.back.documents.DocumentStatus;
import resto.back.sales.ClosedSessionDocument;
import resto.back.sales.SessionsService;
import resto.back.store.DocumentReplicationHelper;
import resto.brand.out.BrandInfo;
import resto.chain.corporation.DepartmentEntity;
import resto.localization.LocalizationUtil;
import resto.localization.generated.RestoServerResources;
import resto.replication.ReplicationContext;
import resto.utils.log4j.RestoLogger;

/**
 * Проверяет входящий ClosedSessionDocument на дублирование для сессии.<br/>
 * При импорте на чейн входящий дубль помечается удаленным, при импорте на РМС удаляется существующий дубль
 * в пользу входящего. При экспорте с чейна у удаленного документа сбрасывается lastModifyNode.
 */
public class ClosedSessionDocumentDuplicateProcessor extends AbstractDataProcessor<ClosedSessionDocument> {
    private static final RestoLogger LOG = RestoLogger.getLogger();

    public ClosedSessionDocumentDuplicateProcessor() {
        super(ClosedSessionDocument.class);
    }

    @Override
    protected EntityReplicationAction processReplicatable(@NotNull ClosedSessionDocument entity, ReplicationContext replicationContext) {
        if (entity == null) {
            throw new IllegalArgumentException("Argument for @NotNull parameter 'entity' of resto/replication/processor/ClosedSessionDocumentDuplicateProcessor.processReplicatable must not be null");
        }
        // The lookup is by session id and skips deleted documents, so a match with a different id
        // is a live duplicate. An incoming document that is already deleted passes through
        // unchanged and triggers no forced replication.
        if (isImportingOnChain(replicationContext)) {
            ClosedSessionDocument existing = SessionsService.getNotDeletedCloseSessionDocumentForSessionEm(entity.getSessionId());
            if ((existing != null) && !Objects.equals(existing.getId(), entity.getId())
                    && (entity.getStatus() != DocumentStatus.DELETED)) {
                LOG.warn.format("Importing incoming document as deleted: %s", entity);
                // The status is changed on the incoming entity itself before it is stored, so the
                // chain keeps the existing document as the live one. The document must have a
                // department; without one, requireNonNull fails with a NullPointerException
                // carrying the document in its message.
                entity.setStatus(DocumentStatus.DELETED);
                //Запустим репликацию с отделением, к которому документ относится
                DepartmentEntity department = Objects.requireNonNull(entity.getDepartment(),
                        () -> "Importing document have no department: " + entity);
                LOG.warn.format("Forcing replication with %s", department);
                // Schedules an immediate replication with only that one department, passing a
                // localized reason message.
                DocumentReplicationHelper.updateDepartmentsToReplicateNow(Collections.singleton(department), true,
                        LocalizationUtil.getMessage(RestoServerResources.ReplicationNow_CloseSessionDocumentUpdated, BrandInfo.SERVER_INSTANCE, BrandInfo.CHAIN_APP_WIN));
            }
            return EntityReplicationAction.REPLICATE;
        }
        else if (isImportingOnRms(replicationContext)) {
            //существующий дубль удаляем в пользу входящего документа
            ClosedSessionDocument existing = SessionsService.getNotDeletedCloseSessionDocumentForSessionEm(entity.getSessionId());
            // Here the roles flip, and the existing document is the one deleted.
            if ((existing != null) && !Objects.equals(existing.getId(), entity.getId())
                    && (existing.getStatus() != DocumentStatus.DELETED)) {
                LOG.warn.format("Deleting existing document in favor of incoming. Existing: %s, incoming: %s", existing, entity);
                // The deletion is saved with the existing document's own last modifying user and
                // date, so it is not recorded as a new edit.
                existing.saveWithStatus(DocumentStatus.DELETED, existing.getUserModified(), existing.getDateModified());
            }
            return EntityReplicationAction.REPLICATE;
        }
        else if (isExportingOnChain(replicationContext)) {
            // Only deleted documents are changed on export; live ones pass unchanged.
            if (entity.getStatus() == DocumentStatus.DELETED) {
                LOG.warn.format("Setting lastModifyNode = null for %s", entity);
                entity.setLastModifyNode(null);
            }
        }
        // Reached for export and for any other context. Both end in REPLICATE, so no direction
        // filters the document out here.
        return EntityReplicationAction.REPLICATE;
    }
}
