/*
 * Records the sale of a product whose shelf life had already ended. It is stored under the
 * discriminator EXPIRE among the ProductStockEvent rows. Besides the inherited fields, it holds
 * when the dish was cooked and when it expired, and the inherited event date serves as the sale
 * date. Neither extra date has a setter, so each changes only through the constructor or loading.
 */
package resto.back.stock;

import java.math.BigDecimal;
import java.util.Date;

import javax.persistence.Column;
import javax.persistence.DiscriminatorValue;
import javax.persistence.Entity;
import javax.persistence.Inheritance;

import org.hibernate.annotations.AccessType;
import org.jetbrains.annotations.NotNull;

import resto.back.store.Product;
import resto.config.Group;
import resto.db.DataClass;
import resto.db.Guid;
import resto.db.RootCachedEntity;
import resto.db.loaders.NonCachingHibernateEntityLoader;
import resto.utils.DateUtils;

/**
 * Продажа просроченной продукции
 */
@DiscriminatorValue("EXPIRE")
@Entity
@AccessType("field")
@Inheritance
@RootCachedEntity(loader = NonCachingHibernateEntityLoader.class)
@DataClass
public class ProductStockSoldExpiredEvent extends ProductStockEvent {

    /** Дата/время приготовления блюда */
    @Column(name = "cookingDate")
    @NotNull
    private Date cookingDate;
    /** Дата/время окончания срока годности блюда */
    @Column(name = "expirationDate")
    @NotNull
    private Date expirationDate;

    /**
     * Used for loading. It leaves cookingDate and expirationDate null.
     */
    protected ProductStockSoldExpiredEvent() {
    }

    /**
     * @param saleDate - дата продажи
     * @param dateCreated - дата создания
     * @param expirationDate - дата/время окончания срока годности блюда
     * @param cookingDate - дата/время приготовления блюда
     */
    public ProductStockSoldExpiredEvent(Guid id, @NotNull Date saleDate,
                                        @NotNull Date dateCreated, @NotNull Date expirationDate,
                                        @NotNull Group group, @NotNull BigDecimal amount,
                                        @NotNull Product product, @NotNull Date cookingDate) {
        // The argument order differs from the parent's: expirationDate sits between dateCreated
        // and group, and cookingDate comes last. Callers must follow this order rather than the
        // parent's.
        super(id, saleDate, dateCreated, group, amount, product);
        this.cookingDate = DateUtils.copyDateNotNull(cookingDate);
        this.expirationDate = DateUtils.copyDateNotNull(expirationDate);
    }

    @NotNull
    public Date getSaleDate() {
        // The sale date is not a separate column. It is the event date passed as saleDate to the
        // parent constructor.
        return getDate();
    }

    @NotNull
    public Date getExpirationDate() {
        return DateUtils.copyDateNotNull(expirationDate);
    }

    @NotNull
    public Date getCookingDate() {
        return DateUtils.copyDateNotNull(cookingDate);
    }
}
