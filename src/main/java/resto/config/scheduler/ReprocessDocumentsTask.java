/*
 * One-off task with period NONE that reprocesses a stored list of documents by id, then forces
 * replication for the departments of the documents that were reprocessed. The id list is persisted
 * through an XML serializing Hibernate type that is configured by class name and field name. The
 * constructor copies the given ids into its own list, so later changes to the caller's collection
 * do not reach the task.
 */
package resto.config.scheduler;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;

import javax.persistence.DiscriminatorValue;
import javax.persistence.Entity;
import javax.persistence.Inheritance;

import org.hibernate.annotations.AccessType;
import org.hibernate.annotations.Parameter;
import org.hibernate.annotations.Type;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.back.documents.ProcessableDocument;
import resto.back.store.DocumentHelper;
import resto.back.store.DocumentReplicationHelper;
import resto.db.DefaultNull;
import resto.db.Guid;
import resto.db.Transactional;
import resto.utils.log4j.RestoLogger;

@Entity
@AccessType("field")
@Inheritance
@DiscriminatorValue("ReprocessDocumentsTask")
@Transactional
public class ReprocessDocumentsTask extends SimpleContinuousScheduledTask {
    private static final RestoLogger LOG = RestoLogger.getLogger();

    @Type(
            type = "resto.db.hibernate.type.XMLSerializableType",
            parameters = {
                    @Parameter(name = "className", value = "ReprocessDocumentsTask"),
                    @Parameter(name = "fieldName", value = "documentIds")
            }
    )
    @DefaultNull
    @Nullable
    private List<Guid> documentIds;

    protected ReprocessDocumentsTask() {
        // Persistence constructor: it plans for the current time with period NONE and leaves
        // documentIds null.
        super(new Date(), ClosePeriodSchedulerPeriods.NONE);
    }

    @SuppressWarnings("ConstantConditions")
    public ReprocessDocumentsTask(@NotNull Date plannedDate, @NotNull Collection<Guid> documentIds) {
        super(plannedDate, ClosePeriodSchedulerPeriods.NONE);
        if (plannedDate == null)
            throw new IllegalArgumentException("plannedDate should be specified");
        if (documentIds == null)
            throw new IllegalArgumentException("documentIds should be specified");
        this.documentIds = new ArrayList<>(documentIds);
        // %tF %<tT prints the planned date as yyyy-MM-dd and then, reusing the same argument, its
        // time as HH:mm:ss.
        LOG.info(String.format("Scheduled reprocessing of documents at %tF %<tT: %s", plannedDate, documentIds));
    }

    @Override
    public void doTaskOnce() {
        LOG.info(String.format("Reprocessing documents: %s", getDocumentIds()));
        // The false flag goes unchanged to reprocessDocumentsByIds, and the documents it returns
        // decide which departments get replicated.
        final Collection<ProcessableDocument<?>> documents = DocumentHelper.reprocessDocumentsByIds(getDocumentIds(), false);
        DocumentReplicationHelper.forceReplicationForDocumentDepartments(documents);
    }

    @Nullable
    public List<Guid> getDocumentIds() {
        return documentIds;
    }

    public void setDocumentIds(@Nullable List<Guid> documentIds) {
        this.documentIds = documentIds;
    }
}
