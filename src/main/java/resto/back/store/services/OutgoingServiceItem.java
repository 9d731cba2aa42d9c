/*
 * Persistent line of an outgoing-services document. It binds ServiceItem to OutgoingService, and
 * its constructors pass everything to ServiceItem, which stores the account and recomputes the
 * price without Nds.
 */
package resto.back.store.services;

import java.math.BigDecimal;

import javax.persistence.Entity;

import org.hibernate.annotations.AccessType;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.back.accounting.Account;
import resto.back.documents.LoadedDocuments;
import resto.back.store.MeasureUnit;
import resto.back.store.Product;
import resto.db.RootCachedEntity;

/**
 * Позиция отгрузки услуг
 */
@Entity
@RootCachedEntity(loader = LoadedDocuments.Loader.class)
@AccessType("field")
public class OutgoingServiceItem extends ServiceItem<OutgoingService> {

    /**
     * No-argument constructor that Hibernate uses to instantiate the entity when loading it.
     */
    public OutgoingServiceItem() {
    }

    public OutgoingServiceItem(int num, @NotNull Product product, BigDecimal price, BigDecimal amount, BigDecimal sum,
            MeasureUnit priceUnit, MeasureUnit amountUnit, @NotNull OutgoingService invoice, @Nullable Account account) {
        super(num, product, price, amount, sum, priceUnit, amountUnit, invoice, account);
    }

}
