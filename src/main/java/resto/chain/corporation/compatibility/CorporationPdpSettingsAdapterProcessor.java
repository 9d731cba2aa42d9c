/*
 * Bridges the personal-data processing settings of the Corporation singleton between model
 * versions, acting both as an XML adapter and as a replication processor. Downgrade copies two
 * flags from the nested settings object into flat legacy properties, while upgrade changes nothing
 * and returns false. During chain import the incoming entity's settings are replaced by a deep
 * copy of the locally stored ones. Chain export replicates the entity unchanged, and other
 * contexts use the base processor.
 */
package resto.chain.corporation.compatibility;

import java.util.Collections;
import java.util.Set;

import org.jetbrains.annotations.NotNull;

import resto.chain.corporation.Corporation;
import resto.chain.corporation.PersonalDataProcessingSettings;
import resto.core.EntityUtil;
import resto.core.RestoServiceLocator;
import resto.db.EntityManager;
import resto.db.upgrade.XMLValue;
import resto.replication.ReplicationContext;
import resto.replication.conversion.ModelChangeAdapter;
import resto.replication.processor.AbstractDataProcessor;
import resto.replication.processor.EntityReplicationAction;

/**
 * Поддержка совместимости при репликации настроек учёта согласия ПД.
 *
 * В старой схеме - при выгрузке:
 *
 * Corporation.isPersonalDataProcessingConsentRequired = Corporation.personalDataProcessingSettings.isPdpConsentRequired
 * Corporation.newCustomersReceiveNotificationsByDefault = Corporation.personalDataProcessingSettings.newCustomersConsentToAllByDefault
 * При этом все остальные настройки ПД соответствующими полями не покрываются.
 * При загрузке в старой схеме - соответственно ничего не происходит.
 */
public class CorporationPdpSettingsAdapterProcessor extends AbstractDataProcessor<Corporation> implements ModelChangeAdapter {

    public CorporationPdpSettingsAdapterProcessor() {
        super(Corporation.class);
    }

    @NotNull
    @Override
    public Set<String> getDowngradeableClasses() {
        return Collections.singleton("Corporation");
    }

    @NotNull
    @Override
    public Set<String> getUpgradeableClasses() {
        return Collections.singleton("Corporation");
    }

    @Override
    public boolean upgrade(@NotNull XMLValue corporation) {
        // Always false, because the flat flags of the older schema are not mapped back into the
        // nested settings.
        return false;
    }

    @Override
    public boolean downgrade(@NotNull XMLValue corporation) {
        // The nested settings and both flags are read without null checks, so the XML must contain
        // personalDataProcessingSettings together with isPdpConsentRequired and
        // newCustomersConsentToAllByDefault; only these two settings get legacy counterparts.
        XMLValue pdpSettings = corporation.getProperty("personalDataProcessingSettings");

        corporation.createProperty("isPersonalDataProcessingConsentRequired")
                .setBooleanValue(pdpSettings.getProperty("isPdpConsentRequired").getBooleanValue());

        corporation.createProperty("newCustomersReceiveNotificationsByDefault")
                .setBooleanValue(pdpSettings.getProperty("newCustomersConsentToAllByDefault").getBooleanValue());
        return true;
    }

    @Override
    protected EntityReplicationAction processReplicatable(
            @NotNull Corporation entity,
            ReplicationContext replicationContext) {
        if (isImportingOnChain(replicationContext)) {
            // The EntityManager comes from the service locator rather than the constructor, and
            // the corporation is read with getSingleton, so one stored instance is assumed.
            EntityManager em = RestoServiceLocator.get(EntityManager.class);
            Corporation existing = em.getSingleton(Corporation.class);

            //при импорте просто оставляем существующие настройки.
            entity.setPersonalDataProcessingSettings(EntityUtil.deepClone(existing.getPersonalDataProcessingSettings()));
            return EntityReplicationAction.REPLICATE;
        } else if (isExportingOnChain(replicationContext)) {
            //Пусть данные настройки реплицируются как обычно
            return EntityReplicationAction.REPLICATE;
        } else {
            return super.processReplicatable(entity, replicationContext);
        }
    }

    @NotNull
    @Override
    public String getChangeId() {
        return "CorporationPdpSettingsAdapterProcessor";
    }
}
