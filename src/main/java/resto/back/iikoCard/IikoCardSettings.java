/*
 * Persisted entity, cached as a root entity and loaded by PersistedEntityLoader, holding the set
 * of payment types that settings apply to; the set starts empty and is never null.
 */
package resto.back.iikoCard;

import com.google.common.collect.Sets;

import java.util.Collections;
import java.util.Set;

import org.hibernate.validator.NotNull;

import resto.db.Guid;
import resto.db.PersistedEntity;
import resto.db.RootCachedEntity;
import resto.db.Updatable;
import resto.db.loaders.PersistedEntityLoader;
import resto.front.payment.PaymentType;

@RootCachedEntity(loader = PersistedEntityLoader.class)
public class IikoCardSettings extends PersistedEntity {

    /**
     * Marked Updatable, so it is a field the generic entity update path may change.
     */
    @Updatable
    @NotNull
    @org.jetbrains.annotations.NotNull
    private java.util.Set<PaymentType> applicablePaymentTypes = Sets.newHashSet();

    @SuppressWarnings("UnusedDeclaration")
    protected IikoCardSettings() {}

    public IikoCardSettings(Guid id) {
        super(id);
    }

    /**
     * Read-only view of the live set.
     */
    public @org.jetbrains.annotations.NotNull Set<PaymentType> getApplicablePaymentTypes() {
        return Collections.unmodifiableSet(applicablePaymentTypes);
    }
}
