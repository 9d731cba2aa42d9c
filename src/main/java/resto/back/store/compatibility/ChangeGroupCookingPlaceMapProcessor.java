package resto.back.store.compatibility;

import java.util.Map;

import org.jetbrains.annotations.NotNull;

import resto.config.CookingPlaceType;
import resto.config.CookingPlaceTypeSettings;
import resto.config.Group;
import resto.core.RestoServiceLocator;
import resto.db.EntityManager;
import resto.replication.ReplicationContext;
import resto.replication.processor.AbstractDataProcessor;
import resto.replication.processor.EntityReplicationAction;

public class ChangeGroupCookingPlaceMapProcessor extends AbstractDataProcessor<Group> {
    public ChangeGroupCookingPlaceMapProcessor() {
        super(Group.class);
    }

    @Override
    protected EntityReplicationAction processReplicatable(@NotNull Group entity, ReplicationContext replicationContext) {
        /*
          Задачи процессора:
            - Если при импорте на РЦ группа уже существует, то для каждого типа места приготовления,
            у которого место приготовления не изменилось, сохраняем существующие настройки вместо импортируемых.
            - Ничего не делаем если:
                - импорт идёт не на РЦ
                - объекта не существует
         */

        final boolean importingOnChain = isImportingOnChain(replicationContext);

        if (importingOnChain) {
            final EntityManager em = RestoServiceLocator.get(EntityManager.class);

            final Group existingGroup = em.get(Group.class, entity.getId());

            // Если объект уже существует.
            if (existingGroup != null) {
                Map<CookingPlaceType, CookingPlaceTypeSettings> existingMapping = existingGroup.getDefaultCookingPlaceMap();

                // Entries are replaced in place through entry.setValue, so the incoming group's
                // map is modified directly.
                for (Map.Entry<CookingPlaceType, CookingPlaceTypeSettings> entry: entity.getDefaultCookingPlaceMap().entrySet()) {
                    CookingPlaceTypeSettings existingValue = existingMapping.get(entry.getKey());
                    // Existing settings are kept only when the cooking place is the same; a
                    // changed cooking place takes the imported settings. Types present only in the
                    // existing group are not added back.
                    if (existingValue != null && existingValue.getCookingPlace().equals(entry.getValue().getCookingPlace())) {
                        entry.setValue(existingValue);
                    }
                }
            }
        }

        return EntityReplicationAction.REPLICATE;
    }

    @Override
    public String getChangeId() {
        return "ChangeGroupCookingPlaceMapProcessor";
    }
}
