package resto.replication.processor;

import java.util.Map;
import java.util.Objects;

import org.jetbrains.annotations.NotNull;

import resto.chain.corporation.Corporation;
import resto.core.RestoServiceLocator;
import resto.db.EntityManager;
import resto.replication.ReplicationContext;

/**
 * Если на чейне выставлены кастомные названия для блюд по курсам, то эти названия не перезатираем значениями из кофейки
 */
@SuppressWarnings("unused")
public class CourseCustomNamesCompatibilityProcessor extends AbstractDataProcessor<Corporation> {

    public static final String CHANGE_ID = "CourseCustomNamesCompatibilityProcessor";

    public CourseCustomNamesCompatibilityProcessor() {
        super(Corporation.class);
    }

    @Override
    protected EntityReplicationAction processReplicatable(@NotNull Corporation entity, ReplicationContext replicationContext) {
        // Only when importing on the chain is the imported map replaced by the chain's current
        // course names. Every other path replicates the entity unchanged.
        if (isImportingOnChain(replicationContext)) {
            Corporation existing = RestoServiceLocator.get(EntityManager.class).getSingleton(Corporation.class);

            Map<Integer, String> existingCourseCustomNames = existing.getCourseCustomNames();
            Map<Integer, String> importedCourseCustomNames = entity.getCourseCustomNames();
            // Only names set on the chain take priority; an empty chain map keeps the imported one.
            if (!existingCourseCustomNames.isEmpty() && !Objects.equals(existingCourseCustomNames, importedCourseCustomNames)) {
                entity.setCourseCustomNames(existingCourseCustomNames);
            }
        }

        return EntityReplicationAction.REPLICATE;
    }

    @Override
    public String getChangeId() {
        return CHANGE_ID;
    }
}
