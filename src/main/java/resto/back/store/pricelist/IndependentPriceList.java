/*
 * Cached root price list entity whose key is the same empty key object for every instance. Its
 * items are typed as IndependentPriceListItem through AbstractIncomingPriceList, and its table is
 * clustered on dateTo.
 */
package resto.back.store.pricelist;

import javax.persistence.Embedded;
import javax.persistence.Entity;

import org.hibernate.annotations.AccessType;
import org.hibernate.validator.NotNull;

import resto.db.CachedEntityWithItems;
import resto.db.RootCachedEntity;
import resto.db.TableIndex;
import resto.db.TableIndexes;
import resto.db.hibernate.Property;
import resto.db.loaders.CachingHibernateEntityLoader;

@Entity
@AccessType("field")
@RootCachedEntity(loader = CachingHibernateEntityLoader.class)
@TableIndexes(
        @TableIndex(columnNames = "dateTo", clustered = true)
)
public class IndependentPriceList extends AbstractIncomingPriceList<IndependentPriceListKey, IndependentPriceListItem> implements CachedEntityWithItems {
    
    /**
     * The key field of every instance is assigned this single object and is final, so getKey and
     * getTypedKey return the same value for all independent price lists.
     */
    public static final IndependentPriceListKey KEY_EMPTY = new IndependentPriceListKey();
    /**
     * Property handle naming the embedded key field, matching the field name key.
     */
    public static final Property<IndependentPriceListKey> KEY = new Property<>("key");

    @Embedded
    @NotNull
    @org.jetbrains.annotations.NotNull
    private final IndependentPriceListKey key = KEY_EMPTY;

    @org.jetbrains.annotations.NotNull
    public IndependentPriceListKey getTypedKey() {
        //noinspection ConstantConditions
        return key;
    }

    @Override
    @org.jetbrains.annotations.NotNull
    public IndependentPriceListKey getKey() {
        //noinspection ConstantConditions
        return getTypedKey();
    }
}
