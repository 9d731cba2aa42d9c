/*
 * Filters DocumentNumberingState entities during replication by year. A state for the current year
 * is replicated normally, and a state for any other year is sent as deleted, so receivers drop
 * numbering states left over from earlier years.
 */
package resto.back.documents.numbering.compatibility;

import org.jetbrains.annotations.NotNull;

import resto.back.documents.numbering.DocumentNumberingState;
import resto.replication.ReplicationContext;
import resto.replication.processor.AbstractDataProcessor;
import resto.replication.processor.EntityReplicationAction;
import resto.utils.DateUtils;

/**
 * Своя фильтрация DocumentNumberingState:
 *  - если год сменился, и в базе остались более старые DocumentNumberingState - выпиливаем все что старше текущего.
 *
 */
public class DocumentNumberingStateYearFilter extends AbstractDataProcessor<DocumentNumberingState> {

    protected DocumentNumberingStateYearFilter() {
        super(DocumentNumberingState.class);
    }

    @Override
    protected EntityReplicationAction processReplicatable(@NotNull DocumentNumberingState entity, ReplicationContext replicationContext) {
            // The year is compared with DateUtils.currentYear() at processing time, so a state for
            // a future year is also replicated as deleted.
            return entity.getYear() == DateUtils.currentYear() ?
                        EntityReplicationAction.REPLICATE : EntityReplicationAction.REPLICATE_AS_DELETED;
    }

    @Override
    public String getChangeId() {
        return "DocumentNumberingStateYear";
    }
}
