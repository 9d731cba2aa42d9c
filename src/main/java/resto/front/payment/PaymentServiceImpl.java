/*
 * Answers payment queries with no state of its own beyond the entity manager. The groups and their
 * local ids come straight from the PaymentGroup enum. The default type is loaded through the
 * entity manager.
 */
package resto.front.payment;

import java.util.Arrays;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;

import resto.db.EntityManager;
import resto.db.PredefinedGuids;

/**
 * Группы оплат, тип оплаты по умолчанию (предопределённые наличные) и локальные id групп (порядковый номер в
 * {@link PaymentGroup}).
 */
public class PaymentServiceImpl implements PaymentService {

    private final EntityManager entityManager;

    public PaymentServiceImpl(@NotNull EntityManager entityManager) {
        this.entityManager = entityManager;
    }

    @Override
    public List<PaymentGroup> getPaymentGroups() {
        // A fixed-size list in enum declaration order; adding or removing elements throws
        // UnsupportedOperationException.
        return Arrays.asList(PaymentGroup.values());
    }

    @Override
    public PaymentType getDefaultType() {
        // Loads the predefined cash payment type by its fixed id on every call.
        return entityManager.get(PaymentType.class, PredefinedGuids.PAYMENT_TYPE_CASH.getId());
    }

    @Override
    public Map<PaymentGroup, Integer> getPaymentGroupLocalIds() {
        final Map<PaymentGroup, Integer> result = new EnumMap<>(PaymentGroup.class);
        for (PaymentGroup group : PaymentGroup.values()) {
            // The local id is the declaration index, so the first constant maps to 0, and
            // reordering the enum changes every id.
            result.put(group, group.ordinal());
        }
        return result;
    }
}
