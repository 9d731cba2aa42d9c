/*
 * Maps a persisted cooking record for one sale item of an order through Hibernate field access. It
 * holds the item and order ids, the dish, the amount, up to four cooking start times, estimated
 * and actual ready and serve times, and a string map of external data. The only declared table
 * index is on saleItemId. Getters are the only way to read it, and publicExternalData is the only
 * field with a setter. Validation looks only at the external data map.
 */
package resto.back.sales.compatibility;

import java.math.BigDecimal;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import javax.persistence.Entity;

import org.hibernate.annotations.AccessType;
import org.hibernate.annotations.Parameter;
import org.hibernate.annotations.Type;
import org.jetbrains.annotations.NotNull;

import resto.back.store.Product;
import resto.db.CachedEntity;
import resto.db.FrontSourceEntity;
import resto.db.Guid;
import resto.db.RootCachedEntity;
import resto.db.Sparse;
import resto.db.TableIndex;
import resto.db.TableIndexes;
import resto.db.loaders.NonCachingHibernateEntityLoader;
import resto.utils.PublicExternalDataValidator;
import resto.utils.WithPublicExternalData;
import resto.validate.Validatable;
import resto.validate.ValidationInfo;

@Entity
@RootCachedEntity(loader = NonCachingHibernateEntityLoader.class)
@AccessType("field")
@TableIndexes({
        // Only saleItemId is indexed, so queries that filter on the order id or on the dish get no
        // declared index from this entity.
        @TableIndex(columnNames = "saleItemId")
})
@Sparse
@FrontSourceEntity
public class ItemCookingEvent extends CachedEntity implements WithPublicExternalData, Validatable {
    // The JetBrains @NotNull here is a static-analysis hint only; Hibernate does not check it when
    // it saves the row.
    @Type(type = "resto.db.hibernate.type.GuidType")
    @NotNull
    private Guid saleItemId;

    @Type(type = "resto.db.hibernate.type.GuidType")
    @NotNull
    private Guid orderId;

    private int serveNumber;

    @Type(type = "resto.db.hibernate.type.ReferenceEntityType")
    @NotNull
    private Product dish;

    @NotNull
    private BigDecimal amount;

    // старт приготовления 1
    private Date startCooking1Time;

    // старт приготовления 2
    private Date startCooking2Time;

    // старт приготовления 3
    private Date startCooking3Time;

    // старт приготовления 4
    private Date startCooking4Time;

    // когда блюдо станет готовым
    private Date readyEstimatedTime;

    // когда блюдо стало готовым
    private Date readyTime;

    // когда будет раздано
    private Date feedEstimatedTime;

    // когда раздано
    private Date feedTime;

    // Stored as XML under the given class and field names; the Hibernate validator @NotNull checks
    // for null, and the empty HashMap keeps new instances non-null.
    @NotNull
    @org.hibernate.validator.NotNull
    @Type(type = "resto.db.hibernate.type.XMLSerializableType",
            parameters = {
                    @Parameter(name = "className", value = "ItemCookingEvent"),
                    @Parameter(name = "fieldName", value = "publicExternalData")})
    private Map<String, String> publicExternalData = new HashMap<>();

    /** Для Hibernate. */
    protected ItemCookingEvent() {
        // These assignments only set starting values; Hibernate then fills every field directly.
        // Until that happens, serveNumber stays 0 and publicExternalData stays empty.
        saleItemId = null;
        orderId = null;
        dish = null;

        amount = null;
    }

    public int getItemsCount() {
        return 0;
    }

    @Override
    public void validate(@NotNull ValidationInfo info) {
        // Delegates wholly to the external-data validator, so the amount, the dish and the time
        // fields are not checked here.
        PublicExternalDataValidator.validate(this, info);
    }

    @NotNull
    @Override
    public Map<String, String> getPublicExternalData() {
        // Returns the live map rather than a copy, so changes made by a caller change the entity's
        // persisted state.
        return publicExternalData;
    }

    public void setPublicExternalData(@NotNull Map<String, String> publicExternalData) {
        // Keeps the caller's map instance, so later changes the caller makes to it show up in this
        // entity.
        this.publicExternalData = publicExternalData;
    }

    public Guid getSaleItemId() {
        return saleItemId;
    }

    public Guid getOrderId() {
        return orderId;
    }

    public int getServeNumber() {
        return serveNumber;
    }

    public Product getDish() {
        return dish;
    }

    public BigDecimal getAmount() {
        return amount;
    }

    public Date getReadyEstimatedTime() {
        return readyEstimatedTime;
    }

    public Date getReadyTime() {
        return readyTime;
    }

    public Date getFeedEstimatedTime() {
        return feedEstimatedTime;
    }

    public Date getFeedTime() {
        return feedTime;
    }
}
