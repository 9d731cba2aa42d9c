/*
 * A request entity for scheduled outgoing payments, cached through the caching Hibernate loader.
 * It returns a fixed document type and a fixed outgoing payment type, and it refuses any attempt
 * to add an item.
 */
package resto.back.payments.schedule;

import javax.persistence.Entity;

import org.hibernate.annotations.AccessType;
import org.jetbrains.annotations.NotNull;

import resto.back.documents.DocumentItem;
import resto.back.documents.DocumentType;
import resto.db.ConstructorWithoutArgs;
import resto.db.DataClass;
import resto.db.RootCachedEntity;
import resto.db.loaders.CachingHibernateEntityLoader;

/**
 * Заявка на плановый исходящий платёж: по ней создаются плановые платежи (ScheduledPayment).
 */
@DataClass
@Entity
@AccessType("field")
@RootCachedEntity(loader = CachingHibernateEntityLoader.class)
public class ScheduledPaymentRequest extends AbstractScheduledPaymentRequest {

    @ConstructorWithoutArgs
    protected ScheduledPaymentRequest() {
    }

    /** У заявки нет строк: добавить строку нельзя. */
    @Override
    public void addItem(@NotNull DocumentItem.None item) {
        // Every call throws UnsupportedOperationException, so items cannot be added through
        // addItem.
        throw new UnsupportedOperationException();
    }

    @Override
    public DocumentType getType() {
        return DocumentType.SCHEDULED_PAYMENT_REQUEST;
    }

    /**
     * A constant outgoing payment type, which sets this request apart from the incoming request.
     */
    @NotNull
    @Override
    public ScheduledPaymentType getPaymentType() {
        return ScheduledPaymentType.SCHEDULED_OUTGOING_PAYMENT;
    }
}
