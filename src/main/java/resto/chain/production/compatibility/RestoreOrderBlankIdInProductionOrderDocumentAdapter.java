/*
 * On import to chain, fills a missing orderBlankId in an incoming ProductionOrderDocument. It
 * first reuses the id from the stored document with the same id. Otherwise it infers the id from
 * the non-deleted ProductionOrderBlanks in the entity manager. The document is always replicated;
 * only its orderBlankId may change.
 */
package resto.chain.production.compatibility;

import java.util.Comparator;
import java.util.List;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;

import resto.chain.production.ProductionOrderBlank;
import resto.chain.production.ProductionOrderDocument;
import resto.db.EntityManager;
import resto.replication.ReplicationContext;
import resto.replication.processor.AbstractDataProcessor;
import resto.replication.processor.EntityReplicationAction;
import resto.utils.DateUtils;

@SuppressWarnings("rawtypes")
//Адаптер позволяет восстановить OrderBlankId для документов, пришедших с кафе в том случае, если документ
//пришел без заполненного поля
public class RestoreOrderBlankIdInProductionOrderDocumentAdapter extends AbstractDataProcessor<ProductionOrderDocument> {

    private final EntityManager entityManager;

    protected RestoreOrderBlankIdInProductionOrderDocumentAdapter(EntityManager entityManager) {
        super(ProductionOrderDocument.class);
        this.entityManager = entityManager;
    }

    @Override
    public String getChangeId() {
        return "RestoreOrderBlankIdInProductionOrderDocumentAdapter";
    }

    @Override
    protected EntityReplicationAction processReplicatable(@NotNull final ProductionOrderDocument entity,
                                                          final ReplicationContext replicationContext) {
        if (isImportingOnChain(replicationContext)) {
            setOrderBlankIdIfEmptyAndExistOnChain(entity);
        }

        return EntityReplicationAction.REPLICATE;
    }

    private void setOrderBlankIdIfEmptyAndExistOnChain(ProductionOrderDocument entity) {
        // An id that arrives already filled in is kept as is.
        if (entity.getOrderBlankId() != null) {
            return;
        }

        ProductionOrderDocument existingDocument = entityManager.get(ProductionOrderDocument.class, entity.getId());

        // The stored copy is used only if it has a non-null orderBlankId; a stored document
        // without one falls through to inference.
        if (existingDocument != null && existingDocument.getOrderBlankId() != null) {
            entity.setOrderBlankId(existingDocument.getOrderBlankId());
        } else {
            // Пытаемся определить orderBlankId по данным документа. Выбираем последний по хронологии бланк для
            // отдела получателя, действующий в день получения документа.
            List<ProductionOrderBlank> determinedOrderBlanks =
                    entityManager.getAllNotDeletedCopy(ProductionOrderBlank.class).stream()
                            .filter(blank -> entity.getDepartmentTo() != null && blank.getDepartment() != null
                                    && blank.getDepartment().getId().equals(entity.getDepartmentTo().getId()))
                            .filter(blank -> DateUtils.isBeforeOrEqual(blank.getDateStart(), entity.getDateIncoming())
                                    && DateUtils.isAfterOrEqual(blank.getDateEnd(), entity.getDateIncoming()))
                            .sorted(Comparator.comparing(ProductionOrderBlank::getDateStart))
                            .collect(Collectors.toList());
            // Candidates share the document's receiving department and cover its incoming date,
            // with both ends inclusive. After an ascending sort by start date the last one is the
            // latest-starting blank. For example, blanks starting on the 1st and on the 10th that
            // both cover the 15th give the one starting on the 10th. A document without
            // departmentTo matches nothing and keeps a null id.
            if (!determinedOrderBlanks.isEmpty()) {
                entity.setOrderBlankId(determinedOrderBlanks.get(determinedOrderBlanks.size() - 1).getId());
            }
        }

    }

}
