/*
 * Records a product write-off, stored under the discriminator WROFF. To the inherited stock-event
 * fields it adds the user who performed it, the source store and the target account. It joins
 * document processing by returning the shared ProductStockWriteoffDocumentProcessor instance. It
 * answers the remaining overrides with fixed values: no product size, no parent id and a zero NDS
 * percent, while its store is taken from storeFrom. Unlike the expired-sale subclass, its
 * no-argument constructor is public and all three extra fields have setters.
 */
package resto.back.stock;

import java.math.BigDecimal;
import java.util.Date;

import javax.persistence.Column;
import javax.persistence.DiscriminatorValue;
import javax.persistence.Entity;
import javax.persistence.Inheritance;

import org.hibernate.annotations.AccessType;
import org.hibernate.annotations.Type;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.back.accounting.Account;
import resto.back.sales.WithDocumentProcessor;
import resto.back.store.Product;
import resto.back.store.ProductSize;
import resto.back.store.Store;
import resto.config.Group;
import resto.db.DataClass;
import resto.db.FrontSourceEntity;
import resto.db.Guid;
import resto.db.RootCachedEntity;
import resto.db.loaders.NonCachingHibernateEntityLoader;
import resto.event.StoreBase;
import resto.front.User;
import resto.front.processing.ProductStockWriteoffDocumentProcessor;

/**
 * Списание продукта
 */
@DiscriminatorValue("WROFF")
@Entity
@AccessType("field")
@Inheritance
@RootCachedEntity(loader = NonCachingHibernateEntityLoader.class)
@DataClass
@FrontSourceEntity
public class ProductStockWriteoffEvent extends ProductStockEvent implements WithDocumentProcessor, StoreBase {

    /** Пользователь, выполнивший списание */
    @Column(name = "employee")
    @Type(type = "resto.db.hibernate.type.ReferenceEntityType")
    @NotNull
    private User writeoffUser;

    /** Склад */
    @Type(type = "resto.db.hibernate.type.ReferenceEntityType")
    @NotNull
    private Store storeFrom;

    /** Счет */
    @Type(type = "resto.db.hibernate.type.ReferenceEntityType")
    @NotNull
    private Account accountTo;

    /**
     * Leaves the three write-off fields null, as the parent's no-argument constructor does for its
     * own fields. Setters or loading must fill them before the NotNull getters are relied on.
     */
    public ProductStockWriteoffEvent() {
        this.writeoffUser = null;
        this.storeFrom = null;
        this.accountTo = null;
    }

    /**
     * @param date - дата/время операции
     * @param dateCreated - дата/время создания
     */
    public ProductStockWriteoffEvent(Guid id, @NotNull Date date, @NotNull Date dateCreated,
                                     @NotNull Group group, @NotNull BigDecimal amount, @NotNull Product product,
                                     @NotNull User writeoffUser, @NotNull Store storeFrom, @NotNull Account accountTo) {
        // The parent's arguments come first, in the parent's order, followed by the user, the
        // store and the account specific to a write-off.
        super(id, date, dateCreated, group, amount, product);
        this.writeoffUser = writeoffUser;
        this.storeFrom = storeFrom;
        this.accountTo = accountTo;
    }

    //region WithDocumentProcessor
    @Nullable
    @Override
    public ProductStockWriteoffDocumentProcessor getDocumentProcessor() {
        // Every write-off event returns the same shared processor instance, so the result never
        // depends on this event's fields.
        return ProductStockWriteoffDocumentProcessor.INSTANCE;
    }
    //endregion

    @Nullable
    @Override
    public ProductSize getProductSize() {
        // A write-off carries no product size, so any caller of this override always gets null.
        return null;
    }

    @Override
    @Nullable
    public Guid getParentId() {
        return null;
    }

    @Override
    @NotNull
    public BigDecimal getNdsPercent() {
        return BigDecimal.ZERO;
    }

    // ##################################################################################################################
    // Сеттеры/геттеры
    // ##################################################################################################################

    @NotNull
    public User getWriteoffUser() {
        return writeoffUser;
    }

    public void setWriteoffUser(@NotNull User writeoffUser) {
        this.writeoffUser = writeoffUser;
    }

    @NotNull
    public Store getStoreFrom() {
        return storeFrom;
    }

    public void setStoreFrom(@NotNull Store storeFrom) {
        this.storeFrom = storeFrom;
    }

    @NotNull
    public Account getAccountTo() {
        return accountTo;
    }

    public void setAccountTo(@NotNull Account accountTo) {
        this.accountTo = accountTo;
    }

    //region StoreBase
    @Override
    @NotNull
    public Store getStore() {
        return getStoreFrom();
    }
    //endregion
}
