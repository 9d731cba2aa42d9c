/*
 * Fills in a missing connection status on CashRegister entities as they pass through replication,
 * but only when isImportingOnChain from the base class is true. Every entity, changed or not, is
 * returned with REPLICATE.
 */
package resto.devices.compatibility;

import org.jetbrains.annotations.NotNull;

import resto.devices.CashRegister;
import resto.devices.CashRegisterConnectingStatus;
import resto.replication.ReplicationContext;
import resto.replication.processor.AbstractDataProcessor;
import resto.replication.processor.EntityReplicationAction;

/**
 * При импорте в цепочке проставляет пустым статусам подключения кассы значение
 * {@link CashRegisterConnectingStatus#DISCONNECTED}.
 */
public class CashRegisterConnectionStatusProcessor extends AbstractDataProcessor<CashRegister> {

    /**
     * Binds the processor to the CashRegister type through the superclass constructor.
     */
    protected CashRegisterConnectionStatusProcessor() {
        super(CashRegister.class);
    }

    @Override
    protected EntityReplicationAction processReplicatable(@NotNull CashRegister cashRegister,
                                                          ReplicationContext ctx) {
        // getStatusNullable exposes an unset status as null. An existing status is never
        // overwritten.
        if (isImportingOnChain(ctx) && cashRegister.getStatusNullable() == null) {
            cashRegister.setStatus(CashRegisterConnectingStatus.DISCONNECTED);
        }
        return EntityReplicationAction.REPLICATE;
    }

    @Override
    public String getChangeId() {
        return "CashRegisterConnectionStatusProcessor";
    }
}
