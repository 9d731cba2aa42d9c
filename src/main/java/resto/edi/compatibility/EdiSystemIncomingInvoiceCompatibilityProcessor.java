/*
 * Keeps the EDI system of replicated incoming invoices consistent across the chain, and always
 * lets the invoice replicate. On import, an invoice not yet stored locally gets the predefined
 * Kontur system when its supplier's EDI system is Kontur. Otherwise it gets the predefined
 * unspecified system, and its EDI order is cleared. An invoice that is already stored keeps its
 * local EDI system, whatever system arrives with it. On export, an invoice on the unspecified
 * system is sent with the predefined external system instead, and its EDI order is cleared.
 */
package resto.edi.compatibility;

import java.util.Objects;

import org.jetbrains.annotations.NotNull;

import resto.core.RestoServiceLocator;
import resto.db.EntityManager;
import resto.db.Guid;
import resto.db.PredefinedGuids;
import resto.edi.documents.EdiIncomingInvoice;
import resto.edi.systems.EdiSystem;
import resto.edi.systems.EdiSystemType;
import resto.front.User;
import resto.replication.ReplicationContext;
import resto.replication.processor.AbstractDataProcessor;
import resto.replication.processor.EntityReplicationAction;

/**
 * Обработчик для документа фактуры.
 * <p/>
 * При импорте новой фактуре проставляется EDI-система Контур или UNSPECIFIED_EDI_SYSTEM,
 * уже существующей - её текущая EDI-система.
 * <p/>
 * При экспорте UNSPECIFIED_EDI_SYSTEM заменяется на EXTERNAL_EDI_SYSTEM.
 *
 */
public class EdiSystemIncomingInvoiceCompatibilityProcessor extends AbstractDataProcessor<EdiIncomingInvoice> {

    protected EdiSystemIncomingInvoiceCompatibilityProcessor() {
        super(EdiIncomingInvoice.class);
    }

    @Override
    protected EntityReplicationAction processReplicatable(@NotNull EdiIncomingInvoice ediIncomingInvoice, ReplicationContext replicationContext) {
        // The entity manager is fetched for export as well, because export needs it to load the
        // external system.
        final EntityManager entityManager = RestoServiceLocator.get(EntityManager.class);
        if (isImportingOnChain(replicationContext)) {
            // Existence is checked by the incoming invoice's id, so importing an invoice that is
            // already known never reassigns its system.
            EdiIncomingInvoice existingEdiIncomingInvoice = entityManager.get(EdiIncomingInvoice.class, ediIncomingInvoice.getId());
            if (existingEdiIncomingInvoice == null) {
                User ediIncomingInvoiceSupplier = ediIncomingInvoice.getSupplier();
                final EdiSystem ediSystem;
                //EDI-система новой фактуры выбирается по поставщику; для неуказанной системы заказ сбрасывается.
                if (ediIncomingInvoiceSupplier != null &&
                        ediIncomingInvoiceSupplier.getEdiSystem().getSystemType() == EdiSystemType.KONTUR_EDI_SYSTEM) {
                    ediSystem = entityManager.getStrict(EdiSystem.class, PredefinedGuids.EDI_SYSTEM_KONTUR_GUID.getId());
                } else {
                    // A null supplier lands here, as does a supplier whose system type is
                    // external, internal or unspecified.
                    ediSystem = entityManager.getStrict(EdiSystem.class, PredefinedGuids.EDI_SYSTEM_UNSPECIFIED_API_GUID.getId());
                    ediIncomingInvoice.setEdiOrder(null);
                }
                ediIncomingInvoice.setEdiSystem(ediSystem);
            }
            else {
                // The locally stored value overrides whatever EDI system the incoming copy
                // carried.
                ediIncomingInvoice.setEdiSystem(existingEdiIncomingInvoice.getEdiSystem());
            }


        } else if (isExportingOnChain(replicationContext)) {
            // The match is by id against the predefined unspecified system, so any other system,
            // even one of unspecified type, passes unchanged.
            Guid ediSystemId = ediIncomingInvoice.getEdiSystem().getId();
            if (Objects.equals(ediSystemId,
                    PredefinedGuids.EDI_SYSTEM_UNSPECIFIED_API_GUID.getId())) {
                //неуказанную систему заменяем на внешнюю и сбрасываем заказ.
                ediIncomingInvoice.setEdiSystem(entityManager.getStrict(EdiSystem.class,
                        PredefinedGuids.EDI_SYSTEM_EXTERNAL_API_GUID.getId()));
                ediIncomingInvoice.setEdiOrder(null);
            }
        }
        // Every path replicates; this processor only rewrites fields, and it never filters.
        return EntityReplicationAction.REPLICATE;
    }

    @NotNull
    @Override
    public String getChangeId() {
        return "EdiSystemIncomingInvoiceCompatibilityProcessorV2";
    }

}
