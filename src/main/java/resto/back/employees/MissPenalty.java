/*
 * Auto penalty type that can be bound to one schedule type or left unbound (null). getPenaltiesFor
 * reads every stored instance, prefers those bound to the requested schedule type and falls back
 * to the unbound ones.
 */
package resto.back.employees;

import java.math.BigDecimal;
import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

import resto.core.RestoServiceLocator;
import resto.db.DataClass;
import resto.db.EntityManager;
import resto.db.Guid;
import resto.db.Updatable;
import resto.localization.LocalizedMessages;

@DataClass
public class MissPenalty extends AutoPenaltyType {

    @Updatable
    private ScheduleType scheduleType;

    public MissPenalty() {
    }

    public MissPenalty(Guid id, BigDecimal sum, ScheduleType scheduleType, String name, String notation) {
        super(id, true, name, notation, sum, null, true);

        // The assignment sits between updating() and update(), like the other persisted field
        // changes in this package.
        updating();
        {
            this.scheduleType = scheduleType;
        }
        update();
    }

    public MissPenalty(Guid id, LocalizedMessages nameResourceId, BigDecimal sum, ScheduleType scheduleType, LocalizedMessages notationResourceId) {
        super(id, nameResourceId, true, notationResourceId, sum, null, true);

        updating();
        {
            this.scheduleType = scheduleType;
        }
        update();
    }

    public static Set<MissPenalty> getPenaltiesFor(ScheduleType scheduleType) {
        final Collection<MissPenalty> penaltyOrBonusTypes = RestoServiceLocator.get(EntityManager.class).getAll(MissPenalty.class);

        final Set<MissPenalty> globalPenalties = new HashSet<>();
        final Set<MissPenalty> specificPenalties = new HashSet<>();

        for (MissPenalty penalty : penaltyOrBonusTypes) {
            // Null entries and deleted penalties are dropped before either set is filled.
            if (penalty != null && !penalty.isDeleted()) {
                if (penalty.scheduleType == null) {
                    globalPenalties.add(penalty);
                }
                if (penalty.scheduleType != null && penalty.scheduleType.equals(scheduleType))
                    specificPenalties.add(penalty);
            }
        }
        // Example: with A unbound, B bound to X and C bound to Y, asking for X gives {B} and
        // asking for Z gives {A}. A null argument matches no bound penalty, so it yields the
        // unbound ones, possibly an empty set.
        return specificPenalties.isEmpty() ? globalPenalties : specificPenalties;
    }
}
