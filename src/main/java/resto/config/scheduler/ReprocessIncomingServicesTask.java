/*
 * One-off task that finds processed IncomingService documents tied to an employee pass,
 * reprocesses them, and then forces replication for the departments of the documents it
 * reprocessed. It has only a protected no-argument constructor, which plans the task for the
 * moment of creation with period NONE.
 */
package resto.config.scheduler;

import java.util.Collection;
import java.util.Date;
import java.util.stream.Collectors;

import javax.persistence.DiscriminatorValue;
import javax.persistence.Entity;
import javax.persistence.Inheritance;

import org.hibernate.annotations.AccessType;

import resto.back.documents.DocumentStatus;
import resto.back.documents.ProcessableDocument;
import resto.back.store.DocumentHelper;
import resto.back.store.DocumentReplicationHelper;
import resto.back.store.services.IncomingService;
import resto.core.RestoServiceLocator;
import resto.db.EntityManager;
import resto.db.Guid;
import resto.db.Transactional;
import resto.utils.log4j.RestoLogger;

@Entity
@AccessType("field")
@Inheritance
@DiscriminatorValue("ReprocessIncomingServicesTask")
@Transactional
public class ReprocessIncomingServicesTask extends SimpleContinuousScheduledTask {
    private static final RestoLogger LOG = RestoLogger.getLogger();

    protected ReprocessIncomingServicesTask() {
        super(new Date(), ClosePeriodSchedulerPeriods.NONE);
    }

    @Override
    public void doTaskOnce() {
        final EntityManager em = RestoServiceLocator.get(EntityManager.class);
        final Collection<IncomingService> allDocuments = em.getAll(IncomingService.class);
        // Loads every IncomingService and keeps the ids whose status is PROCESSED and whose
        // getEmployeePassToAccount() is set. For example, of three services (processed with a
        // pass, processed without one, not processed) only the first id is kept. The ids go into a
        // set, so duplicates collapse.
        final Collection<Guid> documentIdsToReprocess =
                allDocuments.stream()
                        .filter(document -> document.getStatus() == DocumentStatus.PROCESSED && document.getEmployeePassToAccount() != null)
                        .map(resto.db.Entity::getId)
                        .collect(Collectors.toSet());
        LOG.info(String.format("Reprocessing IncomingService documents: %s", documentIdsToReprocess));
        final Collection<ProcessableDocument<?>> documents = DocumentHelper.reprocessDocumentsByIds(documentIdsToReprocess, false);
        DocumentReplicationHelper.forceReplicationForDocumentDepartments(documents);
    }
}
