package resto.front.processing;

import com.google.common.base.Objects;
import com.google.common.collect.Collections2;
import com.google.common.collect.Sets;

import java.math.BigDecimal;
import java.util.Collection;
import java.util.Set;

import org.apache.commons.collections.CollectionUtils;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.back.documents.AbstractDocument;
import resto.back.store.ProductDocumentItem;
import resto.back.store.ProductKey;
import resto.back.store.Store;
import resto.back.store.StoreUtil;
import resto.chain.corporation.DepartmentEntity;
import resto.chain.corporation.MultiDepartmentableEntity;
import resto.db.DataClass;
import resto.db.DefaultBool;
import resto.db.DefaultNull;
import resto.event.StoreBase;
import resto.utils.DecimalUtils;
import resto.utils.collect.CollectionsUtil;

/**
 * Абстрактный класс для обработки документов, связанных со складом.
 * @param <TKey> класс ключа {@link resto.back.store.AbstractProductDocument} для этого процессора
 * @param <TSourceEvent> событие источник данных для документа
 * @param <TDocItem> класс для позиций документа
 * @param <TDoc> остальные интерфейсы, или же класс документа
 */
@DataClass
public abstract class AbstractStoreDocumentProcessor<
        TKey extends DocumentHeader,
        TSourceEvent extends StoreBase,
        TDocItem extends ProductDocumentItem,
        TDoc extends AbstractDocument<TDocItem> & PartiallyProcessableDocument<TDocItem, TKey>
        >
        extends AbstractDocumentProcessor<TKey, TSourceEvent, TDocItem, TDoc>
        implements MultiDepartmentableEntity {

    /** Список основных скалдов, из которых производится списание. Если null, значит
     * поддержка определения списка основных складов не предусмотрена конкретной реализацией, или она есть,
     * но документ не настраивался. Если список непустой, то списание
     * позиции производится только из основных складов, иначе пытаемся найти любой подходящий до исчерпания остатков. */
    @DefaultNull
    @Nullable
    private Collection<Store> fromStores;

    /** Определяет, какие основные склады используются для позиций.
     * true - отбираются склады по типу "место приготовления" и совпадающие со складом из соответствующей позиции чека.
     * false - отбираются склады по типу основной склад, совпадающие со складом из соответствующей позиции чека. */
    @DefaultBool(true)
    private boolean fromProductCookingPlaceType = true;

    /**
     * fromStores may be null or empty, and the two mean different things (see the field comment),
     * so callers must tell them apart.
     */
    @Nullable
    public Collection<Store> getFromStores() {
        return fromStores;
    }

    public void setFromStores(@Nullable Collection<Store> fromStores) {
        this.fromStores = fromStores;
    }

    public boolean isFromProductCookingPlaceType() {
        return fromProductCookingPlaceType;
    }

    public void setFromProductCookingPlaceType(boolean fromProductCookingPlaceType) {
        this.fromProductCookingPlaceType = fromProductCookingPlaceType;
    }

    @Override
    public void updateItem(TDocItem item, ItemStub stub) {
        // Merging a stub into an existing item adds its amount to the item's amount instead of
        // replacing it. Both operands go through guardNulls.
        item.setAmount(DecimalUtils.guardNulls(item.getAmount()).add(DecimalUtils.guardNulls(stub.getAmount())));
    }

    /**
     * Product, size and amount factor are copied from the key on every merge. Only the amount
     * accumulates, through the overridable updateItemStubAmount.
     */
    @Override
    public void updateItemStub(@NotNull ProductKey productKey, @NotNull ItemStub stub, @NotNull TSourceEvent event) {
        stub.setProduct(productKey.getProduct());
        stub.setProductSize(productKey.getProductSize());
        stub.setAmountFactor(productKey.getAmountFactor());
        // This processor is passed in so the stub can skip the NDS percent when the processor does
        // not support it.
        stub.setNdsPercentIfSupported(productKey.getNdsPercent(), this);
        updateItemStubAmount(stub, event.getAmount());
    }

    /**
     * Обновляет количество в {@link ItemStub stub} согласно стандартной политике.
     * Этот метод используется в {@link #updateItemStub(ProductKey, ItemStub, StoreBase)}.
     * @param stub обновляемая заготовка
     * @param amount количество входящее из документа-источника
     */
    protected void updateItemStubAmount(ItemStub stub, BigDecimal amount) {
        // Only the incoming amount is null-guarded. The stub's own amount must already be non-null
        // before the first call.
        stub.setAmount(stub.getAmount().add(DecimalUtils.guardNulls(amount)));
    }

    @Nullable
    @Override
    public Set<DepartmentEntity> getDepartments() {
        // A fixed department set exists only when fromStores is configured and main stores are
        // chosen. In cooking-place mode the store follows each receipt item, so null is returned.
        // The result is a fresh HashSet with duplicates collapsed, and subclasses add to it.
        return getFromStores() != null && !isFromProductCookingPlaceType() ? Sets.newHashSet(Collections2.transform(getFromStores(), Store.DEPARTMENT_FUNCTION)) : null;
    }

    @Override
    public void setDepartments(Set<DepartmentEntity> departments) {
        // A null fromStores stays null. Otherwise the list becomes a Guava filtered view that
        // keeps only stores matching the departments. It is a live view over the previous
        // collection, not a copy.
        if (getFromStores() != null) {
            //noinspection unchecked
            setFromStores(Collections2.filter(getFromStores(), StoreUtil.createStorePredicate(departments)));
        }
    }

    @Override
    public boolean equals(Object obj) {
        // Store lists are compared ignoring order but counting duplicates: [A, B] equals [B, A],
        // while [A, A, B] does not equal [A, B]. Objects.equal covers both being null. One null
        // and one non-null list never match.
        return super.equals(obj) &&
                this.getClass().equals(obj.getClass()) &&
                isFromProductCookingPlaceType() == ((AbstractStoreDocumentProcessor) obj).isFromProductCookingPlaceType() &&
                (Objects.equal(getFromStores(), ((AbstractStoreDocumentProcessor)obj).getFromStores()) ||
                        (getFromStores() != null && ((AbstractStoreDocumentProcessor)obj).getFromStores() != null &&
                                CollectionUtils.isEqualCollection(getFromStores(), ((AbstractStoreDocumentProcessor)obj).getFromStores()))
                );
    }

    @Override
    public int hashCode() {
        // The flag and super.hashCode are left out, and this stays consistent with equals. Equal
        // objects share a class and the same stores, and the store hash ignores order, so [A, B]
        // and [B, A] hash alike.
        return getClass().hashCode() ^ CollectionsUtil.getOrderIndependentHashCode(getFromStores());
    }
}
