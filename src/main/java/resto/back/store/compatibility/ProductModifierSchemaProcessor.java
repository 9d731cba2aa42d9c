/*
 * On a chain import, restores modifier settings on an incoming product tree entity from the copy
 * already stored locally, then lets the base class choose the replication action.
 * processIncomingInChain loads the stored entity by id. If that entity has a modifier schema, the
 * incoming modifiers are dropped and the schema and its redefinitions are copied over. Otherwise
 * each stored binding is matched by modifier to an incoming binding through findSameBinding, and
 * restoreOriginalValues copies the stored values down the child binding tree.
 */
package resto.back.store.compatibility;

import java.util.Collection;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.back.store.ProductTreeEntity;
import resto.db.EntityManager;
import resto.front.ChoiceBinding;
import resto.replication.ReplicationContext;
import resto.replication.processor.AbstractDataProcessor;
import resto.replication.processor.EntityReplicationAction;
import resto.utils.log4j.RestoLogger;

public class ProductModifierSchemaProcessor extends AbstractDataProcessor<ProductTreeEntity> {

    private static final RestoLogger LOG = RestoLogger.getLogger();

    private final EntityManager entityManager;

    public ProductModifierSchemaProcessor(@NotNull EntityManager entityManager) {
        super(ProductTreeEntity.class);
        this.entityManager = entityManager;
    }

    @Override
    protected EntityReplicationAction processReplicatable(@NotNull ProductTreeEntity entity, ReplicationContext replicationContext) {
        //исправление модификаторов
        if (isImportingOnChain(replicationContext)) {
            // Runs before the base call, so the base class decides on the already corrected
            // entity.
            processIncomingInChain(entity);
        }
        return super.processReplicatable(entity, replicationContext);
    }

    private void processIncomingInChain(@NotNull ProductTreeEntity entity) {
        // A null result means no stored entity with this id exists, so the incoming modifiers are
        // kept as they are.
        final ProductTreeEntity originalEntity = entityManager.get(ProductTreeEntity.class, entity.getId());
        if (originalEntity == null) {
            return;
        }

        // The stored schema takes precedence: the incoming modifier list is cleared before the
        // stored schema and redefinitions are set, so no per-binding merge happens.
        if (originalEntity.getModifierSchema() != null) {
            entity.clearModifiers();
            entity.setModifierSchema(originalEntity.getModifierSchema());
            entity.setModifierSchemaRedefinitions(originalEntity.getModifierSchemaRedefinitions());
            return;
        }

        final List<ChoiceBinding> originalModifiers = originalEntity.getAllModifiers();
        final List<ChoiceBinding> targetModifiers = entity.getAllModifiers();

        // If either side has no modifiers, there is nothing to pair up.
        if (originalModifiers.isEmpty() || targetModifiers.isEmpty()) {
            return;
        }

        // The loop runs over the stored bindings. Incoming bindings with no stored counterpart
        // keep their own values.
        for (ChoiceBinding originalBinding : originalModifiers) {
            final ChoiceBinding targetBinding = findSameBinding(entity, originalBinding, targetModifiers);
            if (targetBinding == null) continue;

            restoreOriginalValues(entity, originalBinding, targetBinding);
        }
    }

    /**
     * Copies only the splittable flag and the free-of-charge amount. It then recurses into child
     * bindings, matching each stored child only among the children of the matched target, so
     * pairing stays level by level.
     */
    private void restoreOriginalValues(ProductTreeEntity entity, ChoiceBinding originalBinding, ChoiceBinding targetBinding) {
        targetBinding.setSplittable(originalBinding.isSplittable());
        targetBinding.setFreeOfChargeAmount(originalBinding.getFreeOfChargeAmount());

        // Stops when either side's children are null or empty.
        if (originalBinding.getChildModifiers() == null || originalBinding.getChildModifiers().isEmpty()
                || targetBinding.getChildModifiers() == null || targetBinding.getChildModifiers().isEmpty()) {
            return;
        }
        for (ChoiceBinding originalChildBinding : originalBinding.getChildModifiers()) {
            final ChoiceBinding targetChildBinding = findSameBinding(entity, originalChildBinding, targetBinding.getChildModifiers());
            if (targetChildBinding == null) continue;

            restoreOriginalValues(entity, originalChildBinding, targetChildBinding);
        }
    }

    @Nullable
    private ChoiceBinding findSameBinding(ProductTreeEntity entity, ChoiceBinding sourceBinding, Collection<ChoiceBinding> bindings) {
        // Matching uses Objects.equals on the modifier, so two bindings whose modifier is null
        // also count as the same.
        final List<ChoiceBinding> sameBindings = bindings.stream()
                .filter(b -> Objects.equals(b.getModifier(),sourceBinding.getModifier()))
                .collect(Collectors.toList());

        // With duplicates the method logs the count and still returns the first match in list
        // order. For example, two matches log "Found 2 bindings" and return element 0.
        if (sameBindings.size() > 1) {
            LOG.warn.format("Found %d bindings with modifier '%s' in entity '%s' despite only one expected.",
                    sameBindings.size(), sourceBinding.getModifier(), entity);
        } else if (sameBindings.isEmpty()) {
            return null;
        }
        return sameBindings.get(0);
    }

    @Override
    public String getChangeId() {
        return "ProductModifierSchemaProcessor2";
    }
}
