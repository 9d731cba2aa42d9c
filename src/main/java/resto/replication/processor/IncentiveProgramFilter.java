/*
 * On chain editions, when the source node is a chain node, narrows an outgoing incentive program
 * to the target's RMS department. The department set shrinks to that department or to nothing.
 * Payment types are kept only where they can replicate to it, and for personal revenue programs
 * only restaurant sections whose group belongs to it are kept. beforeEntitySavingOrUpdating works
 * the other way: on import onto the chain it copies departments, payment types and sections from
 * the program already stored under the same id over the incoming values.
 */
package resto.replication.processor;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import org.jetbrains.annotations.NotNull;

import resto.chain.corporation.DepartmentEntity;
import resto.config.RestaurantSection;
import resto.customization.EditionManager;
import resto.db.EntityManager;
import resto.front.payment.PaymentType;
import resto.incentive.IncentiveProgram;
import resto.incentive.IncentiveType;
import resto.replication.ReplicationContext;
import resto.replication.SourceTargetPair;

/**
 * Фильтрует программы мотивации: выбрасывает связи с отделениями, которые не реплицируются с сервера-источника
 * на сервер-цель
 */
public class IncentiveProgramFilter extends AbstractDataProcessor<IncentiveProgram> {

    /**
     * Used only by beforeEntitySavingOrUpdating to load the stored program by id.
     */
    @NotNull
    private final EntityManager em;

    public IncentiveProgramFilter(@NotNull EntityManager em) {
        super(IncentiveProgram.class);
        this.em = em;
    }

    @Override
    protected EntityReplicationAction processReplicatable(@NotNull IncentiveProgram program, ReplicationContext replicationContext) {
        SourceTargetPair sourceTargetPair = replicationContext.getSourceTargetPair();
        // Both conditions must hold; otherwise the program is replicated unchanged.
        if (EditionManager.getInstance().current().isChain() && sourceTargetPair.getSource().isChainNode()) {
            DepartmentEntity targetDepartment = sourceTargetPair.getTarget().getRmsDepartment();
            // Example: departments {A, B, C} with target B become {B}, while target D gives an
            // empty set and the program is still replicated.
            if (program.getDepartments().contains(targetDepartment)) {
                program.setDepartments(Collections.singleton(targetDepartment));
            } else {
                program.setDepartments(Collections.emptySet());
            }
            // The payment type set is rebuilt only when the program filters by payment types; the
            // result may be empty.
            if (program.isFilteringByPaymentTypes()) {
                Set<PaymentType> applicablePaymentTypes = new HashSet<>();
                for (PaymentType paymentType : program.getPaymentTypes()) {
                    if (paymentType.canReplicateTo(targetDepartment)) {
                        applicablePaymentTypes.add(paymentType);
                    }
                }
                program.setPaymentTypes(applicablePaymentTypes);
            }
            // A null section set is left null; sections with no group, or with a group of another
            // department, are dropped.
            if (program.getIncentiveType() == IncentiveType.PERSONAL_REVENUE && program.getRestaurantSections() != null) {
                Set<RestaurantSection> applicableRestaurantSections = new HashSet<>();
                for (RestaurantSection restaurantSection : program.getRestaurantSections()) {
                    if (restaurantSection.getGroup() != null) {
                        DepartmentEntity restaurantSectionDepartment = restaurantSection.getGroup().getDepartment();
                        if (targetDepartment.equals(restaurantSectionDepartment)) {
                            applicableRestaurantSections.add(restaurantSection);
                        }
                    }
                }
                program.setRestaurantSections(applicableRestaurantSections);
            }
        }
        return EntityReplicationAction.REPLICATE;
    }

    public void beforeEntitySavingOrUpdating(@NotNull IncentiveProgram program, ReplicationContext replicationContext) {
        if (isImportingOnChain(replicationContext)) {
            IncentiveProgram chainProgram = em.get(IncentiveProgram.class, program.getId());
            // With no stored program, the incoming values are saved as sent.
            if (chainProgram != null) {
                program.setDepartments(new HashSet<>(chainProgram.getDepartments()));
                // Payment types become null unless the stored program filters by them, and
                // sections become null unless it is a personal revenue program.
                program.setPaymentTypes(chainProgram.isFilteringByPaymentTypes() ? chainProgram.getPaymentTypes() : null);
                program.setRestaurantSections(chainProgram.getIncentiveType() == IncentiveType.PERSONAL_REVENUE ? chainProgram.getRestaurantSections() : null);
            }
        }
    }
}
