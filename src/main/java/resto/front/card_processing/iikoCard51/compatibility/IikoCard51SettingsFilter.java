/*
 * Replicates the single iikoCard51 settings entity; getLocalSettings throws if more than one
 * exists. On a chain import, the source department's settings are merged in field group by field
 * group, with the newer timestamp winning. Global fields, the discount mapping and the marketing
 * campaigns are then merged into the chain's entity, and the incoming entity itself is never
 * replicated. On an RMS import, field groups that are newer locally are copied into the incoming
 * entity before it goes to the base filter. getDepartments returns null, and clipDepartments trims
 * department entries to target ids.
 */
package resto.front.card_processing.iikoCard51.compatibility;

import com.google.common.base.Joiner;

import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.RestoException;
import resto.chain.corporation.DepartmentEntity;
import resto.core.RestoServiceLocator;
import resto.db.EntityManager;
import resto.db.Guid;
import resto.front.card.DiscountCardType;
import resto.front.card_processing.iikoCard51.IikoCard51DepartmentSettings;
import resto.front.card_processing.iikoCard51.IikoCard51MarketingCampaign;
import resto.front.card_processing.iikoCard51.IikoCard51Settings;
import resto.replication.ReplicationContext;
import resto.replication.processor.AbstractDepartmentableFilter;
import resto.replication.processor.EntityReplicationAction;
import resto.utils.log4j.RestoLogger;

public class IikoCard51SettingsFilter extends AbstractDepartmentableFilter<IikoCard51Settings> {

    private static final RestoLogger LOG = RestoLogger.getLogger(IikoCard51SettingsFilter.class);

    public IikoCard51SettingsFilter() {
        super(IikoCard51Settings.class);
    }

    @Override
    public EntityReplicationAction processReplicatable(@NotNull final IikoCard51Settings entity, final ReplicationContext replicationContext) {
        // Department settings are merged before the global fields. Both steps write to the same
        // local singleton, each inside its own updating()/update() pair.
        if (isImportingOnChain(replicationContext)) {
            processImportOnChain(entity, replicationContext);
            processMerge(entity);
            return EntityReplicationAction.NOT_REPLICATE;
        }
        // The incoming entity is changed in place and then still goes through the base filter.
        if (isImportingOnRms(replicationContext)) {
            processImportOnRms(entity, replicationContext);
        }

        return super.processReplicatable(entity, replicationContext);
    }

    /**
     * Обработка настройки, приходящей на РМС: более новые группы полей из локальной настройки переносятся в пришедшую
     *
     * @param incoming            настрока приходящая
     * @param replicationContext  контекст репликации
     */
    private static void processImportOnRms(IikoCard51Settings incoming, ReplicationContext replicationContext) {
        // On the RMS side the relevant department is the target's, whereas a chain import uses the
        // source's.
        DepartmentEntity rmsDepartment = replicationContext.getSourceTargetPair().getTarget().getRmsDepartment();
        IikoCard51Settings existing = getLocalSettings();
        // Without local settings there is nothing to keep, and the incoming entity is accepted as
        // it arrives.
        if (existing == null) {
            return;
        }
        IikoCard51DepartmentSettings existingDepSettings = existing.getDepartmentSpecific().get(rmsDepartment);
        IikoCard51DepartmentSettings incomingDepSettings = incoming.getDepartmentSpecific().get(rmsDepartment);

        // Merging happens only when both entities have an entry for this department; otherwise the
        // incoming entry wins as is.
        if (incomingDepSettings != null && existingDepSettings != null) {
            // The groups where the local entry is newer are copied from it into the incoming
            // entry. Example: if the local entry's group X has a later timestamp, incoming X
            // values are replaced while other groups stay incoming.
            Set<IikoCard51DepartmentSettings.FieldGroup> whichFieldsCopied = incomingDepSettings.copyFrom(existingDepSettings, existingDepSettings.whichFieldGroupsAreNewerThanIn(incomingDepSettings));
            if (!whichFieldsCopied.isEmpty()) {
                // setChangeLastModifyNode(false) is called only when at least one group was
                // copied.
                incoming.setChangeLastModifyNode(false);
            }
        }
    }

    /**
     * Обработка настройки приходящей с РМС непосредственно на ЧЕЙНЕ
     *
     * @param incoming            настрока приходящая
     * @param replicationContext  контекст репликации
     * @return                    {@link EntityReplicationAction#NOT_REPLICATE} если две настройки на чейне и РМС - тот же объект
     *                            ({@link EntityReplicationAction#REPLICATE_AS_DELETED} в противном случае)
     */
    private EntityReplicationAction processImportOnChain(@NotNull IikoCard51Settings incoming, ReplicationContext replicationContext) {
        // The source side's RMS department identifies which department's entry the RMS sent.
        final DepartmentEntity rmsDepartment = replicationContext.getSourceTargetPair().getSource().getRmsDepartment();
        IikoCard51Settings existing = getLocalSettings();
        // A chain import requires the singleton to exist already, and a missing one aborts
        // processing with an exception.
        if (existing == null) {
            throw RestoException.format("IikoCard51Settings singleton does not exist on Chain.");
        }
        // An empty department map is only warned about.
        if (incoming.getDepartmentSpecific().isEmpty()) {
            LOG.warn.format("Ignoring empty settings: %s", incoming);
        } else {
            final IikoCard51DepartmentSettings incomingDepSettings = incoming.getDepartmentSpecific().get(rmsDepartment);

            // If the incoming entity has no entry for the source department, nothing is merged and
            // null is logged.
            if (incomingDepSettings != null) {

                IikoCard51DepartmentSettings existingDepSettings = existing.getDepartmentSpecific().get(rmsDepartment);

                // With no existing entry, the incoming department settings are inserted whole.
                if (existingDepSettings == null) {
                    existing.updating();
                    existing.getDepartmentSpecific().put(rmsDepartment, incomingDepSettings);
                    existing.update();
                } else {
                    // Only groups whose incoming timestamp is newer are copied, so groups that are
                    // newer on the chain are kept. Example: incoming newer in group A only, so A
                    // is copied and B stays as it is on the chain.
                    Set<IikoCard51DepartmentSettings.FieldGroup> newerFieldGroupsInIncoming = incomingDepSettings.whichFieldGroupsAreNewerThanIn(existingDepSettings);
                    if (!newerFieldGroupsInIncoming.isEmpty()) {
                        existing.updating();
                        // Если в пришедшей настройке какие-то группы полей более новые,
                        // то берём значения из неё
                        existingDepSettings.copyFrom(incomingDepSettings, newerFieldGroupsInIncoming);
                        existing.update();
                    } else {                    // Пришедшая настройка старее существующей
                        // No group is newer, so nothing changes; equals only chooses which warning
                        // is written.
                        if (existingDepSettings.equals(incomingDepSettings)) {
                            LOG.warn.format("Ignoring same settings: %s", incomingDepSettings);
                        } else {
                            LOG.warn.format("Ignoring settings with older or same timestamps: %s. Existing: %s",
                                    incomingDepSettings, existingDepSettings);
                        }
                    }
                }
            }
            // Logged even when the incoming settings were ignored.
            logSettings(rmsDepartment, incomingDepSettings);
        }

        return Objects.equals(incoming.getId(), existing.getId())
                    ? EntityReplicationAction.NOT_REPLICATE
                    : EntityReplicationAction.REPLICATE_AS_DELETED;
    }

    /**
     * Applies the incoming entity's global fields to the local singleton without any timestamp
     * check. Discount mappings and campaign groups present in the incoming entity replace local
     * ones, and local entries absent from it are kept.
     */
    private static void processMerge(@NotNull final IikoCard51Settings entity) {
        final IikoCard51Settings localEntity = getLocalSettings();
        if (localEntity == null) {
            throw RestoException.format("IikoCard51Settings singleton does not exist on Chain.");
        }
        localEntity.updating();

        final Map<IikoCard51MarketingCampaign, DiscountCardType> localMapping = localEntity.getDiscountsMapping();
        // Each incoming campaign replaces any local key with the same id, and its card type is put
        // with it.
        if (!entity.getDiscountsMapping().isEmpty()) {
            for (final IikoCard51MarketingCampaign importingMc : entity.getDiscountsMapping().keySet()) {
                final DiscountCardType importingDiscountCardType = entity.getDiscountsMapping().get(importingMc);
                // Keys are matched by getId rather than by map lookup, so a local campaign object
                // with the same id is dropped before the incoming one is put.
                final List<IikoCard51MarketingCampaign> camps = localMapping.keySet().stream()
                        .filter(localPt -> Objects.equals(localPt.getId(), importingMc.getId()))
                        .collect(Collectors.toList());
                camps.forEach(localMapping::remove);
                localMapping.put(importingMc, importingDiscountCardType);
            }
        }

        final Map<Guid, Collection<IikoCard51MarketingCampaign>> localMarketingCampaigns = localEntity.getMarketingCampaigns();
        if (!entity.getMarketingCampaigns().isEmpty()) {
            for (final Guid importingPaymentTypeId : entity.getMarketingCampaigns().keySet()) {
                final Collection<IikoCard51MarketingCampaign> importingCampaigns = entity.getMarketingCampaigns().get(importingPaymentTypeId);
                // A local group with the same payment type id is replaced by the incoming
                // collection as a whole, not merged campaign by campaign.
                final List<Guid> paymentTypesToRemove = localMarketingCampaigns.keySet().stream()
                        .filter(localPaymentTypeId -> Objects.equals(localPaymentTypeId, importingPaymentTypeId))
                        .collect(Collectors.toList());
                paymentTypesToRemove.forEach(localMarketingCampaigns::remove);
                localMarketingCampaigns.put(importingPaymentTypeId, importingCampaigns);
            }
        }

        // Enablement, server address, message-queue connection and call-center settings are
        // overwritten from the incoming entity unconditionally.
        localEntity.setEnabled(entity.isEnabled());
        localEntity.setMainServerAddress(entity.getMainServerAddress());
        localEntity.setUseDefaultMqCredentials(entity.isUseDefaultMqCredentials());
        localEntity.setMqHost(entity.getMqHost());
        localEntity.setMqPort(entity.getMqPort());
        localEntity.setMqProtocol(entity.getMqProtocol());
        localEntity.setMqLogin(entity.getMqLogin());
        localEntity.setMqPassword(entity.getMqPassword());
        localEntity.setPosServerLocationCallCenter(entity.getPosServerLocationCallCenter());
        localEntity.setPosServerAddressCallCenter(entity.getPosServerAddressCallCenter());

        // The maps were changed in place and are set back before update() closes the change.
        localEntity.setDiscountsMapping(localMapping);
        localEntity.setMarketingCampaigns(localMarketingCampaigns);
        localEntity.update();
    }

    /**
     * Zero non-deleted entities return null, and more than one throws with all of them listed.
     */
    @Nullable
    private static IikoCard51Settings getLocalSettings() {
        EntityManager em = RestoServiceLocator.get(EntityManager.class);
        final Collection<IikoCard51Settings> all = em.getAllNotDeletedCopy(IikoCard51Settings.class);
        if (all.isEmpty()) {
            return null;
        }
        if (all.size() > 1) {
            throw RestoException.format("Multiple IikoCard51Settings. %s", Joiner.on("\n").join(all));
        }
        return all.iterator().next();
    }

    private static void logSettings(@Nullable final DepartmentEntity rmsDepartment, @Nullable final IikoCard51DepartmentSettings departmentSettings) {
        if (LOG.isDebugEnabled()) {
            LOG.debug(String.format("IikoCard51Settings for department %s updated: %s",
                    rmsDepartment, departmentSettings));
        }
    }

    /**
     * Always returns null here, unlike the iikoCard5 filter, which returns its payment type's
     * departments.
     */
    @Nullable
    @Override
    public Collection<? extends DepartmentEntity> getDepartments(IikoCard51Settings entity) {
        return null;
    }

    /**
     * Keeps only the department entries whose department id is in targetDepartmentIds, and always
     * returns REPLICATE.
     */
    @Override
    @NotNull
    public EntityReplicationAction clipDepartments(@NotNull final IikoCard51Settings entity, final Collection<Guid> targetDepartmentIds) {

        final Map<DepartmentEntity, IikoCard51DepartmentSettings> departmentSpecific = entity.getDepartmentSpecific();

        // Removal through the keySet iterator deletes entries from the map itself without a
        // ConcurrentModificationException.
        Iterator<DepartmentEntity> i = departmentSpecific.keySet().iterator();
        while (i.hasNext()) {
            DepartmentEntity department = i.next();
            if (!targetDepartmentIds.contains(department.getId())) {
                i.remove();
            }
        }
        entity.setDepartmentSpecific(departmentSpecific);
        return EntityReplicationAction.REPLICATE;
    }

}
