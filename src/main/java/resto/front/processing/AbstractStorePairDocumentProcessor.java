package resto.front.processing;

import com.google.common.base.Objects;
import com.google.common.collect.Collections2;
import com.google.common.collect.Sets;

import java.util.Collection;
import java.util.Set;

import org.apache.commons.collections.CollectionUtils;
import org.jetbrains.annotations.Nullable;

import resto.back.documents.AbstractDocument;
import resto.back.sales.ItemSaleEvent;
import resto.back.store.ProductDocumentItem;
import resto.back.store.Store;
import resto.back.store.StoreUtil;
import resto.chain.corporation.DepartmentEntity;
import resto.db.DataClass;
import resto.db.DefaultBool;
import resto.db.DefaultNull;
import resto.utils.collect.CollectionsUtil;

/**
 * Абстрактный класс для обработки документов, связанных с двумя складами (со склада и на склад(через меню)).
 */
@DataClass
public abstract class AbstractStorePairDocumentProcessor<
        TKey extends DocumentHeader,
        TDocItem extends ProductDocumentItem,
        TDoc extends AbstractDocument<TDocItem> & PartiallyProcessableDocument<TDocItem, TKey>
        >
        extends AbstractStoreDocumentProcessor<TKey, ItemSaleEvent, TDocItem, TDoc> {

    /**
     * Список дополнительных складов, на которые производится перемещение.
     * Если null, значит поддержка определения списка складов не предусмотрена конкретной реализацией,
     * или она есть, но документ не настраивался. Если список непустой, то приход
     * позиции осуществляется только на дополнительные склады, иначе на любой подходящий (основной)
     * до исчерпания списанного остатка.
     */
    @DefaultNull
    @Nullable
    private Collection<Store> toStores;

    @Nullable
    public Collection<Store> getToStores() {
        return toStores;
    }

    public void setToStores(@Nullable Collection<Store> toStores) {
        this.toStores = toStores;
    }

    @Override
    public boolean equals(Object obj) {
        // Adds the to-side flag and toStores. toStores is compared the same order-insensitive way
        // as fromStores in the superclass.
        return super.equals(obj) &&
                this.getClass().equals(obj.getClass()) &&
                isToProductCookingPlaceType() == ((AbstractStorePairDocumentProcessor) obj).isToProductCookingPlaceType() &&
                (Objects.equal(getToStores(), ((AbstractStorePairDocumentProcessor)obj).getToStores()) ||
                        (getToStores() != null && ((AbstractStorePairDocumentProcessor)obj).getToStores() != null &&
                                CollectionUtils.isEqualCollection(getToStores(), ((AbstractStorePairDocumentProcessor)obj).getToStores()))
                );
    }

    @Override
    public int hashCode() {
        // Because the hashes are XORed, swapping the from and to lists gives the same hash. equals
        // still tells the two apart, so the result is only a collision.
        return super.hashCode() ^ CollectionsUtil.getOrderIndependentHashCode(getToStores());
    }

    /**
     * Определяет, какие дополнительные склады используются для позиций.
     * true - отбираются склады по типу "место приготовления" и совпадающие со складом из соответствующей позиции чека.
     * false - отбираются склады по типу основной склад, не совпадающие со складом из соответствующей позиции чека.
     */
    @DefaultBool(true)
    private boolean toProductCookingPlaceType = true;

    public boolean isToProductCookingPlaceType() {
        return toProductCookingPlaceType;
    }

    public void setToProductCookingPlaceType(boolean toProductCookingPlaceType) { this.toProductCookingPlaceType = toProductCookingPlaceType; }

    @Nullable
    @Override
    public Set<DepartmentEntity> getDepartments() {
        Set<DepartmentEntity> superDepartments = super.getDepartments();
        // Returns null only when neither side gives a fixed department set: the from side returned
        // null, and toStores is unset or chosen by cooking place.
        if (superDepartments == null && (getToStores() == null || isToProductCookingPlaceType()))
            return null;
        // The superclass returns a fresh set, so adding to it here does not change the processor's
        // state.
        Set<DepartmentEntity> set = superDepartments == null ? Sets.<DepartmentEntity>newHashSet() : superDepartments;
        // Once a set exists, toStores departments are added whatever toProductCookingPlaceType is.
        // The flag only matters when the from side returned null.
        if (getToStores() != null) {
            set.addAll(Collections2.transform(getToStores(), Store.DEPARTMENT_FUNCTION));
        }
        return set;
    }

    @Override
    public void setDepartments(Set<DepartmentEntity> departments) {
        // Both store lists are narrowed to the given departments. A null list on either side stays
        // null.
        super.setDepartments(departments);
        if (getToStores() != null) {
            //noinspection unchecked
            setToStores(Collections2.filter(getToStores(), StoreUtil.createStorePredicate(departments)));
        }
    }
}
