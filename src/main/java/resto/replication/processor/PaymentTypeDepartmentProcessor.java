package resto.replication.processor;

import java.util.Collection;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;

import org.jetbrains.annotations.NotNull;

import resto.chain.corporation.DepartmentEntity;
import resto.db.CachedEntity;
import resto.db.EntitiesExport;
import resto.front.payment.ConfigurablePaymentType;
import resto.front.payment.PaymentType;
import resto.replication.ReplicationContext;

/**
 * Для нечейновой цели помечает тип оплаты удалённым, если среди его отделов нет отдела RMS,
 * а среди отделов связанных конфигурируемых типов оплаты он есть.
 */
public class PaymentTypeDepartmentProcessor extends AbstractDataProcessor<PaymentType> {

    protected PaymentTypeDepartmentProcessor() {
        super(PaymentType.class);
    }

    @Override
    public EntityReplicationAction processReplicatable(@NotNull PaymentType entity, ReplicationContext replicationContext) {

        // The export is absent outside an entity export, and then the payment type replicates
        // untouched.
        AtomicReference<EntitiesExport> entitiesExportRef = replicationContext.getContextLocal(EntitiesExport.class, null);
        if (entitiesExportRef.get() != null) {
            Set<DepartmentEntity> allPaymentTypeDepartments = getAllDepartments(entity, entitiesExportRef.get().getExistingEntities().values());
            // A null result means the payment type has no department set, so nothing is changed.
            if (allPaymentTypeDepartments != null && !allPaymentTypeDepartments.isEmpty()) {
                if (!replicationContext.getSourceTargetPair().getTarget().isChainNode()) {
                    DepartmentEntity rmsDepartment = replicationContext.getSourceTargetPair().getTarget().getRmsDepartment();
                    //у типа оплаты нет отдела RMS, но он есть у связанных конфигурируемых типов - помечаем удалённым
                    if (!entity.getDepartments().contains(rmsDepartment) && allPaymentTypeDepartments.contains(rmsDepartment)) {
                        // Departments are widened to the merged set before the delete flag is set.
                        entity.setDepartments(allPaymentTypeDepartments);
                        entity.setDeleted(true);
                    }
                }
            }
        }

        return super.processReplicatable(entity, replicationContext);
    }

    /**
     * Returns this type's departments plus, recursively, those of every configurable payment type
     * in the export whose base type has this id; null if this type's departments are null.
     */
    private Set<DepartmentEntity> getAllDepartments(PaymentType entity, Collection<CachedEntity> entitiesExport) {
        Set<DepartmentEntity> departmentEntities = new HashSet<>();
        if (entity.getDepartments() == null) {
            return null;
        }
        departmentEntities.addAll(entity.getDepartments());
        //добавляем отделы конфигурируемых платежей
        for (CachedEntity cachedEntity : entitiesExport) {
            if (cachedEntity instanceof ConfigurablePaymentType) {
                ConfigurablePaymentType configurablePaymentType = (ConfigurablePaymentType) cachedEntity;
                if (configurablePaymentType.getBasePaymentType().getId().equals(entity.getId())) {
                    // A configurable child with null departments returns null here and is
                    // skipped; a cycle of base types would recurse without end.
                    Set<DepartmentEntity> childDepartments = getAllDepartments(configurablePaymentType, entitiesExport);
                    if (childDepartments != null) {
                        departmentEntities.addAll(childDepartments);
                    }
                }
            }
        }
        return departmentEntities;
    }
}
