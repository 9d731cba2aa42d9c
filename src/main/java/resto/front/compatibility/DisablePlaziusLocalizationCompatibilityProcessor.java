/*
 * On export along the chain, turns off name localization for five predefined Plazius entities by
 * writing each one's current name as a custom value of its localized name. Entities are matched by
 * id alone, so one processor registered for all localizable named entities covers payment types,
 * products and a product group. Other contexts go to the base class.
 */
package resto.front.compatibility;

import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.jetbrains.annotations.NotNull;

import resto.db.Guid;
import resto.db.LocalizableNamePersistedEntity;
import resto.db.PredefinedGuids;
import resto.replication.ReplicationContext;
import resto.replication.processor.AbstractDataProcessor;
import resto.replication.processor.EntityReplicationAction;

// ВЫКЛЮЧИТЬ ЛОКАЛИЗАЦИЮ ПРЕДУСТАНОВЛЕННЫХ СУЩНОСТЕЙ PLAZIUS:
public class DisablePlaziusLocalizationCompatibilityProcessor extends AbstractDataProcessor<LocalizableNamePersistedEntity> {

    /**
     * getChangeId returns this string, so the change is known as
     * DisablePredefinedEntityLocalizationCompatibilityProcessor, not by the class name.
     */
    public static final String CHANGE_ID = "DisablePredefinedEntityLocalizationCompatibilityProcessor";

    /**
     * The set is built once at class load from the guids of two payment types, two products and
     * one product group. Guid values are stored so that the lookup below compares by id.
     */
    private static final Set<Guid> PREDEFINED_ENTITIES = Stream.of(
            PredefinedGuids.PAYMENT_TYPE_PLAZIUS_BONUS,
            PredefinedGuids.PAYMENT_TYPE_PLAZIUS_MOBILE,
            PredefinedGuids.PRODUCT_PLAZIUS_ACTIVATION,
            PredefinedGuids.PRODUCT_PLAZIUS_REPLENISH,
            PredefinedGuids.PRODUCT_GROUP_PLAZIUS
    ).map(PredefinedGuids::getId).collect(Collectors.toSet());

    public DisablePlaziusLocalizationCompatibilityProcessor() {
        super(LocalizableNamePersistedEntity.class);
    }

    @Override
    protected EntityReplicationAction processReplicatable(final @NotNull LocalizableNamePersistedEntity namedEntity,
                                                          final ReplicationContext replicationContext) {
        if (isExportingOnChain(replicationContext)) {
            // An entity whose id is not in the set is exported with its localization intact.
            if (PREDEFINED_ENTITIES.contains(namedEntity.getId())) {
                namedEntity.getNameLocalized().setCustomValue(namedEntity.getName());
            }
            return EntityReplicationAction.REPLICATE;
        } else {
            // Import and other directions keep the base handling, so nothing is restored on the
            // way in.
            return super.processReplicatable(namedEntity, replicationContext);
        }
    }

    @Override
    public String getChangeId() {
        return CHANGE_ID;
    }
}
