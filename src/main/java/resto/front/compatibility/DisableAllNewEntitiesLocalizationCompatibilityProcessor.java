/*
 * Turns off name localization on export and restores it on import for localizable named entities
 * whose current resource id is in RESOURCE_IDS_6_3. On export, the entity's current name is
 * written as a custom value of its localized name. On import, the localized name of the locally
 * stored entity with the same id replaces the incoming one, if that local copy has a resource id.
 * Any other context is handled by the base class.
 */
package resto.front.compatibility;

import org.jetbrains.annotations.NotNull;

import resto.core.RestoServiceLocator;
import resto.db.EntityManager;
import resto.db.LocalizableNamePersistedEntity;
import resto.db.upgrade.script.v6_3.RestoreDefaultNameLocalizedEntityUpgrade;
import resto.replication.ReplicationContext;
import resto.replication.processor.AbstractDataProcessor;
import resto.replication.processor.EntityReplicationAction;

/**
 * Выключить локализацию имён сущностей с ресурсами из RESOURCE_IDS_6_3
 * Убираем локализацию, проставив вместо переключателей на локализацию пользовательское значение
 */
public class DisableAllNewEntitiesLocalizationCompatibilityProcessor extends AbstractDataProcessor<LocalizableNamePersistedEntity> {

    /**
     * getChangeId returns this constant, so the change is identified by this exact string, which
     * spells Entity where the class name has Entities.
     */
    public static final String CHANGE_ID = "DisableAllNewEntityLocalizationCompatibilityProcessor";

    public DisableAllNewEntitiesLocalizationCompatibilityProcessor() {
        super(LocalizableNamePersistedEntity.class);
    }

    @Override
    protected EntityReplicationAction processReplicatable(final @NotNull LocalizableNamePersistedEntity namedEntity,
                                                          final ReplicationContext replicationContext) {
        if (isExportingOnChain(replicationContext)) {
            // The null check comes first so the set lookup never receives a null resource id.
            // Entities with other resource ids are exported untouched.
            if (namedEntity.getNameLocalized().getCurrentResourceId() != null
                    && RestoreDefaultNameLocalizedEntityUpgrade.RESOURCE_IDS_6_3.contains(namedEntity.getNameLocalized().getCurrentResourceId())) {
                namedEntity.getNameLocalized().setCustomValue(namedEntity.getName());
            }
            return EntityReplicationAction.REPLICATE;
        } else if (isImportingOnChain(replicationContext)) {
            // При импорте восстанавливаем сохраненную локализацию
            LocalizableNamePersistedEntity existingEntity = RestoServiceLocator.get(EntityManager.class).get(LocalizableNamePersistedEntity.class, namedEntity.getId());
            // The incoming localization is kept when no local copy exists or the local copy has no
            // resource id. Otherwise the local localized name object is assigned to the incoming
            // entity.
            if (existingEntity != null && existingEntity.getNameLocalized().getCurrentResourceId() != null) {
                namedEntity.setNameLocalized(existingEntity.getNameLocalized());
            }
            return EntityReplicationAction.REPLICATE;

        } else {
            return super.processReplicatable(namedEntity, replicationContext);
        }
    }

    @Override
    public String getChangeId() {
        return CHANGE_ID;
    }
}
