/*
 * For EDI order documents, this maps a null currency to an empty string when exporting on the
 * chain, and an empty currency back to null when importing. It then leaves the replication action
 * to the base processing.
 */
package resto.back.documents.compatibility;

import com.google.common.base.Strings;

import org.jetbrains.annotations.NotNull;

import resto.edi.documents.EdiOrderDocument;
import resto.replication.ReplicationContext;
import resto.replication.processor.AbstractDataProcessor;
import resto.replication.processor.EntityReplicationAction;

/**
 * Обработчик для обратной совместимости поля currency документов заказов ЕДИ.
 *
 * Преобразует currency == null <-> ''
 */
public class CurrencyEdiOrderProcessor extends AbstractDataProcessor<EdiOrderDocument> {

    private static final String CHANGE_ID = "CurrencyEdiOrderProcessor";

    protected CurrencyEdiOrderProcessor() {
        super(EdiOrderDocument.class);
    }

    @Override
    protected EntityReplicationAction processReplicatable(@NotNull EdiOrderDocument order, ReplicationContext replicationContext) {
        if (isExportingOnChain(replicationContext) && order.getCurrency() == null) {
            order.setCurrency("");
        }
        // Strings.isNullOrEmpty treats null and "" alike, so an order imported on the chain ends
        // with a null currency in both cases.
        if (isImportingOnChain(replicationContext) && Strings.isNullOrEmpty(order.getCurrency())) {
            order.setCurrency(null);
        }
        return super.processReplicatable(order, replicationContext);
    }

    @Override
    public String getChangeId() {
        return CHANGE_ID;
    }
}
