/*
 * Carries the certificate flag of marketing campaigns over from stored iikoCard51 settings during
 * a chain import. The incoming entity's campaigns, from every payment type group, are matched by
 * id against the campaigns of the stored entity with the same id. The incoming campaign takes the
 * stored flag, then processing continues in the base processor. Outside chain import, or when
 * nothing is stored under that id, the entity passes through unchanged.
 */
package resto.front.card_processing.iikoCard51.compatibility;

import java.util.Collection;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;

import resto.core.RestoServiceLocator;
import resto.db.EntityManager;
import resto.front.card_processing.iikoCard51.IikoCard51MarketingCampaign;
import resto.front.card_processing.iikoCard51.IikoCard51Settings;
import resto.replication.ReplicationContext;
import resto.replication.processor.AbstractDataProcessor;
import resto.replication.processor.EntityReplicationAction;

public class IikoCard51SettingsCertificateCompatibilityProcessor extends AbstractDataProcessor<IikoCard51Settings> {

    public IikoCard51SettingsCertificateCompatibilityProcessor() {
        super(IikoCard51Settings.class);
    }

    @Override
    protected EntityReplicationAction processReplicatable(@NotNull final IikoCard51Settings entity, final ReplicationContext replicationContext) {
        if (isImportingOnChain(replicationContext)) {
            // The lookup is by the incoming entity's own id, so settings stored under a different
            // id are never consulted.
            IikoCard51Settings importedEntity = RestoServiceLocator.get(EntityManager.class).get(IikoCard51Settings.class, entity.getId());
            if (importedEntity != null) {
                // Both sides are flattened across payment type groups, so a campaign is matched by
                // id wherever it sits.
                List<IikoCard51MarketingCampaign> availMcs = entity.getMarketingCampaigns().values().stream()
                        .flatMap(Collection::stream)
                        .collect(Collectors.toList());
                List<IikoCard51MarketingCampaign> importedMcs = importedEntity.getMarketingCampaigns().values().stream()
                        .flatMap(Collection::stream)
                        .collect(Collectors.toList());
                // Each incoming campaign is compared with every stored one, and the first id match
                // wins. Example: incoming campaign X with certificate false and stored X with true
                // ends as true. Incoming campaigns with no stored match keep their own flag.
                for (IikoCard51MarketingCampaign mc : availMcs) {
                    for (IikoCard51MarketingCampaign importedMc : importedMcs) {
                        if (Objects.equals(mc.getId(), importedMc.getId())) {
                            mc.setCertificate(importedMc.isCertificate());
                            break;
                        }
                    }
                }
            }
        }
        // Every branch reaches the base processor, so this class only changes flags and never
        // decides the action itself.
        return super.processReplicatable(entity, replicationContext);
    }
}
