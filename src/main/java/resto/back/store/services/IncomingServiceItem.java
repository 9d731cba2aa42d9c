/*
 * Line entity of an incoming service document: every constructor argument goes straight to
 * ServiceItem, and the no-argument constructor serves persistence.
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

@Entity
@RootCachedEntity(loader = LoadedDocuments.Loader.class)
@AccessType("field")
public class IncomingServiceItem extends ServiceItem<IncomingService> {

    /**
     * Position number, product, price, amount, sum, units, owning document and an optional account
     * are all passed unchanged to the superclass. A null account leaves the choice to the
     * document's revenue account.
     */
    public IncomingServiceItem(int num,
                               @NotNull Product product,
                               BigDecimal price,
                               BigDecimal amount,
                               BigDecimal sum,
                               MeasureUnit priceUnit,
                               MeasureUnit amountUnit,
                               @NotNull IncomingService invoice,
                               @Nullable Account account) {
        super(num, product, price, amount, sum, priceUnit, amountUnit, invoice, account);
    }

    public IncomingServiceItem() {
    }
}
