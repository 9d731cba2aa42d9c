/*
 * Before an incentive program of type COOKING_PLACE_TYPE_REVENUE is replicated, marks it deleted
 * and inactive when it covers more than one cooking place. That happens when its cooking places
 * are null while more than one not-deleted CookingPlaceType exists, or when its set holds more
 * than one entry. The program is always replicated, and the flags are changed on the passed object
 * itself.
 */
package resto.incentive.compatibility;

import java.util.List;
import java.util.Set;

import org.jetbrains.annotations.NotNull;

import resto.config.CookingPlaceType;
import resto.core.RestoServiceLocator;
import resto.db.EntityManager;
import resto.incentive.IncentiveProgram;
import resto.incentive.IncentiveType;
import resto.replication.ReplicationContext;
import resto.replication.processor.AbstractDataProcessor;
import resto.replication.processor.EntityReplicationAction;

public class IncentiveProgramCookingPlacesProcessor extends AbstractDataProcessor<IncentiveProgram> {
    private static final String CHANGE_ID = "IncentiveProgramCookingPlacesProcessor";

    public IncentiveProgramCookingPlacesProcessor() {
        super(IncentiveProgram.class);
    }

    @Override
    protected EntityReplicationAction processReplicatable(@NotNull IncentiveProgram incentiveProgram, ReplicationContext replicationContext) {
        Set<CookingPlaceType> programCookingPlaceTypes = incentiveProgram.getCookingPlaces();
        // The active list is loaded for every program, whatever its type, but only the null-set
        // branch uses it.
        List<CookingPlaceType> activeCookingPlaces = RestoServiceLocator.get(EntityManager.class).getAllNotDeletedCopy(CookingPlaceType.class);
        if (incentiveProgram.getIncentiveType() == IncentiveType.COOKING_PLACE_TYPE_REVENUE) {
            // For example, a null set with three active types marks the program deleted, while a
            // null set with one active type leaves it unchanged.
            if (programCookingPlaceTypes == null && activeCookingPlaces.size() > 1) {
                incentiveProgram.setDeleted(true);
                incentiveProgram.setActive(false);
            } else if (programCookingPlaceTypes != null && programCookingPlaceTypes.size() > 1) {
                incentiveProgram.setDeleted(true);
                incentiveProgram.setActive(false);
            }
        }
        return EntityReplicationAction.REPLICATE;
    }

    @Override
    public String getChangeId() {
        return CHANGE_ID;
    }
}
