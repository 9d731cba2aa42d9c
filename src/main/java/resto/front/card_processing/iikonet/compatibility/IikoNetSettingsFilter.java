/*
 * Filters IikoNet settings during replication and, on a chain server, merges settings between the
 * chain and its departments. processReplicatable sends data bound for a chain node to
 * processImportOnChain and other chain traffic to processExportOnChain; non-chain servers use the
 * inherited department filter. Import folds a department's incoming values into the single chain
 * entity for the same payment type, found through getByRelatedType. Export copies the target
 * department's own entry onto the top-level fields and drops payment types that no target
 * department uses. getDepartments and clipDepartments supply the department rules that the base
 * filter applies.
 */
package resto.front.card_processing.iikonet.compatibility;

import com.google.common.base.Joiner;
import com.google.common.base.Objects;
import com.google.common.collect.Collections2;
import com.google.common.collect.Sets;

import java.util.Collection;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.RestoException;
import resto.chain.corporation.DepartmentEntity;
import resto.db.Entity;
import resto.db.EntityManager;
import resto.db.Guid;
import resto.front.card_processing.iikonet.IikoNetDepartmentSettings;
import resto.front.card_processing.iikonet.IikoNetSettings;
import resto.front.payment.PaymentType;
import resto.replication.ReplicationContext;
import resto.replication.ServerInstance;
import resto.replication.processor.AbstractDepartmentableFilter;
import resto.replication.processor.EntityReplicationAction;
import resto.utils.log4j.RestoLogger;

public class IikoNetSettingsFilter extends AbstractDepartmentableFilter<IikoNetSettings> {
    private static final RestoLogger LOG = RestoLogger.getLogger();

    private final EntityManager em;

    public IikoNetSettingsFilter(EntityManager entityManager) {
        super(IikoNetSettings.class);
        em = entityManager;
    }

    @Override
    public EntityReplicationAction processReplicatable(@NotNull IikoNetSettings entity, ReplicationContext replicationContext) {
        if (ServerInstance.isChain()) {
            // A chain-node target means data is arriving at the chain from a department, so it is
            // an import; otherwise the chain is sending to a department.
            return replicationContext.getSourceTargetPair().getTarget().isChainNode() ?
                    processImportOnChain(entity, replicationContext)
                    : processExportOnChain(entity, replicationContext);
        }

        return super.processReplicatable(entity, replicationContext);
    }

    public EntityReplicationAction processImportOnChain(@NotNull IikoNetSettings entity, ReplicationContext replicationContext) {
        // The source's RMS department is the key under which the incoming values are stored.
        DepartmentEntity rmsDepartment = replicationContext.getSourceTargetPair().getSource().getRmsDepartment();

        // Returns null when no settings exist for this payment type and throws when there are
        // several.
        IikoNetSettings chainEntity = getByRelatedType(entity.getRelatedType());

        // Если на крнае еще нет настроек для этого типа оплаты на крнае, то реплицируем настройки как есть
        if (chainEntity == null) {
            // A non-blank iikoNetId means the department sent its own top-level values; they are
            // stored as that department's entry, and the entity is still replicated as it arrived.
            if (StringUtils.isNotBlank(entity.getIikoNetId())) {  // importing of per-stancia settings overrides default
                IikoNetDepartmentSettings localSettings = new IikoNetDepartmentSettings(entity);

                entity.getDepartmentSpecific().put(rmsDepartment, localSettings);
                logSettings(entity.getRelatedType(), rmsDepartment, localSettings);
            }

            return EntityReplicationAction.REPLICATE;
        }

        // Все, что пришло с локального с настройками по отделению (entity.departmentSpecific) --
        // переносим в chainEntity.departmentSpecific.

        chainEntity.updating();

        // Top-level values take precedence over any department entries that came with the entity.
        if (StringUtils.isNotBlank(entity.getIikoNetId())) {
            IikoNetDepartmentSettings localSettings = new IikoNetDepartmentSettings(entity);

            chainEntity.getDepartmentSpecific().put(rmsDepartment, localSettings);
            logSettings(entity.getRelatedType(), rmsDepartment, localSettings);

        } else if (!entity.getDepartmentSpecific().isEmpty()) {
            // Only the source department's entry is taken; entries for other departments are
            // ignored.
            IikoNetDepartmentSettings localSettings = entity.getDepartmentSpecific().get(rmsDepartment);

            if (localSettings != null) {
                chainEntity.getDepartmentSpecific().put(rmsDepartment, localSettings);
            }

            // Logs even when no entry was found, in which case the chain map is left as it was.
            logSettings(entity.getRelatedType(), rmsDepartment, localSettings);
        } else {
            // Neither top-level values nor department entries: nothing is merged, yet update still
            // runs below.
            LOG.warn.format("Ignoring empty settings: %s", entity);
        }

        chainEntity.update();

        // Same id means the chain entity was itself the incoming one and already holds the merge.
        // Example: incoming id A, chain id B, so the incoming copy is replicated as deleted.
        return Objects.equal(entity.getId(), chainEntity.getId()) ?
        /* reuse chain entity, do not replicate back */ EntityReplicationAction.NOT_REPLICATE
                : EntityReplicationAction.REPLICATE_AS_DELETED;
    }

    public EntityReplicationAction processExportOnChain(@NotNull IikoNetSettings entity, ReplicationContext replicationContext) {
        // The target's RMS department selects which department entry overrides the four top-level
        // fields.
        DepartmentEntity rmsDepartment = replicationContext.getSourceTargetPair().getTarget().getRmsDepartment();

        IikoNetDepartmentSettings departmentSettings = entity.getDepartmentSpecific().get(rmsDepartment);
        // With no entry for that department, the top-level values are sent as they stand.
        if (departmentSettings != null) {
            entity.setIikoNetPosServerAddress(departmentSettings.getIikoNetPosServerAddress());
            entity.setShouldUsePos(departmentSettings.isShouldUsePos());
            entity.setIikoNetId(departmentSettings.getIikoNetId());
            entity.setPassword(departmentSettings.getPassword());
        }

        // Payment types are trimmed to the target departments before the inherited filter runs.
        clipApplicablePaymentTypes(entity, replicationContext.getTargetDepartmentsForFiltering());

        return super.processReplicatable(entity, replicationContext);
    }

    @Nullable
    private IikoNetSettings getByRelatedType(@Nullable PaymentType paymentType) {
        // All non-deleted settings are loaded on every call; ids are compared null-safely, so a
        // null paymentType matches settings that have no related type.
        Collection<IikoNetSettings> all = em.getAllNotDeletedCopy(IikoNetSettings.class);
        Collection<IikoNetSettings> related =
                Collections2.filter(all, settings -> Objects.equal(settings.getRelatedType() == null
                        ? null : settings.getRelatedType().getId(), paymentType == null ? null : paymentType.getId()));
        switch (related.size()) {
            case 0:
                return null;
            case 1:
                return related.iterator().next();
            default:
                // Two or more matches abort the import, with every match listed one per line.
                throw RestoException.format("Multiple settings for payment type %s:\n%s", paymentType, Joiner.on("\n").join(related));
        }
    }
    private static void logSettings(@Nullable PaymentType paymentType, @Nullable DepartmentEntity rmsDepartment,
                                    @Nullable IikoNetDepartmentSettings departmentSettings) {
        // Checking first avoids building the message when debug logging is off.
        if (LOG.isDebugEnabled()) {
            LOG.debug(String.format("Settings for paymentType/department %s/%s updated: %s",
                    paymentType, rmsDepartment, departmentSettings));
        }
    }

    @Override
    @Nullable
    public Collection<? extends DepartmentEntity> getDepartments(IikoNetSettings entity) {
        // Null when the settings have no related payment type.
        return entity.getRelatedType() == null ? null : entity.getRelatedType().getDepartments();
    }

    @Override
    @NotNull
    public EntityReplicationAction clipDepartments(@NotNull IikoNetSettings entity, final Collection<Guid> targetDepartmentIds) {
        Map<DepartmentEntity,IikoNetDepartmentSettings> departmentSpecific = entity.getDepartmentSpecific();

        // The iterator's remove deletes keys in place during the walk. Example: keys D1 and D2
        // with targets {D1} leave only D1.
        for (Iterator<DepartmentEntity> i = departmentSpecific.keySet().iterator(); i.hasNext();) {
            DepartmentEntity department = i.next();
            if (!targetDepartmentIds.contains(department.getId())) {
                i.remove();
            }
        }

        // The map was changed in place and is set back on the entity.
        entity.setDepartmentSpecific(departmentSpecific);
        // Replicates even if every department entry was removed.
        return EntityReplicationAction.REPLICATE;
    }

    private static void clipApplicablePaymentTypes(@NotNull IikoNetSettings entity,
                                                   final Collection<Guid> targetDepartmentIds) {
        // A hash set gives fast membership checks for the intersection below.
        Set<Guid> targetDepartmentSet = Sets.newHashSet(targetDepartmentIds);
        Set<PaymentType> filteredApplicablePaymentTypes = Sets.newHashSet(entity.getApplicablePaymentTypes());

        for (Iterator<PaymentType> i = filteredApplicablePaymentTypes.iterator(); i.hasNext();) {
            PaymentType applicableType = i.next();
            Set<DepartmentEntity> applicableTypeDepartments = applicableType.getDepartments();
            // A type whose departments set is null is kept whatever the targets are.
            if (applicableTypeDepartments != null) {
                Set<Guid> applicableTypeDepartmentSet =
                        Sets.newHashSet(Collections2.transform(applicableTypeDepartments, Entity.FUNCTION_ID));
                // Example: the type's departments are {D1, D3}; with targets {D2} the intersection
                // is empty and the type is dropped, while with targets {D3} it stays.
                if (Sets.intersection(targetDepartmentSet, applicableTypeDepartmentSet).isEmpty()) {
                    i.remove();
                }
            }
        }

        // Replaces the applicable types with the filtered copy.
        entity.setApplicablePaymentTypes(filteredApplicablePaymentTypes);
    }
}
