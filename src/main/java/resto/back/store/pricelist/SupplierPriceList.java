/*
 * Persistent price list of one supplier, keyed by that supplier, with its date range and items
 * inherited from AbstractIncomingPriceList. Validation runs the inherited checks and then
 * validateLinks, which groups items in two ways to find duplicates. Items that name the supplier
 * product as their own native product and have a non-empty container are grouped by product and
 * container. All other items are grouped by supplier product. A group with more than one item adds
 * an error to the shared ValidationInfo.
 */
package resto.back.store.pricelist;

import com.google.common.base.Objects;
import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.Multimap;

import java.util.Collection;
import java.util.Date;
import java.util.Map;

import javax.persistence.Entity;

import org.hibernate.annotations.AccessType;
import org.hibernate.annotations.Type;
import org.hibernate.validator.NotNull;
import org.javatuples.Pair;

import resto.back.store.Container;
import resto.back.store.Product;
import resto.db.CachedEntityWithItems;
import resto.db.ConstructorWithoutArgs;
import resto.db.Guid;
import resto.db.RootCachedEntity;
import resto.db.TableIndex;
import resto.db.TableIndexes;
import resto.db.hibernate.Property;
import resto.db.loaders.CachingHibernateEntityLoader;
import resto.front.User;
import resto.localization.LocalizationUtil;
import resto.localization.generated.RestoServerErrors;
import resto.validate.ValidationInfo;

/**
 * Прайс-лист поставщика.
 */
@Entity
@AccessType("field")
@RootCachedEntity(loader = CachingHibernateEntityLoader.class)
@TableIndexes({@TableIndex(columnNames = {"dateTo", "supplier"}, clustered = true), @TableIndex(columnNames = "supplier")})
public class SupplierPriceList extends AbstractIncomingPriceList<User, SupplierPriceListItem> implements CachedEntityWithItems {

    /**
     * Свойство поставщика прайс-листа.
     */
    public static final Property<User> SUPPLIER = new Property<>("supplier");

    /**
     * Поставщик прайс-листа.
     */
    @Type(type = "resto.db.hibernate.type.ReferenceEntityType")
    @NotNull
    @org.jetbrains.annotations.NotNull
    private User supplier;

    @ConstructorWithoutArgs(publicInSharp = true)
    protected SupplierPriceList() {
        // Leaves supplier null; only the public constructor assigns it.
        supplier = null;
    }

    public SupplierPriceList(@org.jetbrains.annotations.NotNull User supplier,
            @org.jetbrains.annotations.NotNull Date dateFrom, @org.jetbrains.annotations.NotNull Date dateTo) {
        super(dateFrom, dateTo);
        this.supplier = supplier;
    }

    @Override
    public void validate(@org.jetbrains.annotations.NotNull ValidationInfo validationInfo) {
        // Inherited checks run first, so their errors are listed before the link errors.
        super.validate(validationInfo);
        validateLinks(validationInfo);
    }

    private void validateLinks(ValidationInfo validationInfo) {
        final Multimap<Product, SupplierPriceListItem> supplierProductPriceMap = ArrayListMultimap.create();
        final Multimap<Pair<Product, Guid>, SupplierPriceListItem> nativeProductPriceMap = ArrayListMultimap.create();
        for (SupplierPriceListItem item : getItems()) {
            // Guava's Objects.equal is null-safe. Example: an item with native and supplier
            // product both P and container C goes to the (P, C) group. An item with supplier
            // product S and native product N goes to the S group, and so does one with both
            // products P and container Guid.EMPTY.
            if (Objects.equal(item.getNativeProduct(), item.getSupplierProduct()) && !Objects.equal(item.getContainerId(), Guid.EMPTY)) {
                nativeProductPriceMap.put(Pair.with(item.getSupplierProduct(), item.getContainerId()), item);
                continue;
            }
            supplierProductPriceMap.put(item.getSupplierProduct(), item);
        }

        for (Map.Entry<Product, Collection<SupplierPriceListItem>> entry : supplierProductPriceMap.asMap().entrySet()) {
            final Product supplierProduct = entry.getKey();
            final Collection<SupplierPriceListItem> supplierPriceListItems = entry.getValue();
            // Example: two items that both use supplier product S, say with native products N1 and
            // N2, form one group of size two and produce one error naming the supplier and S.
            if (supplierPriceListItems.size() > 1) {
                validationInfo.error(LocalizationUtil.getMessage(
                        RestoServerErrors.SupplierProductReferencedByDifferentNativeProductsInPriceLists,
                        new Object[]{getSupplier().getName(), supplierProduct.getName()}
                ));
            }
        }

        for (Map.Entry<Pair<Product, Guid>, Collection<SupplierPriceListItem>> entry : nativeProductPriceMap.asMap().entrySet()) {
            final Product nativeProduct = entry.getKey().getValue0();
            final Guid containerGuid = entry.getKey().getValue1();
            // Resolves the container on the product so its name can be shown in the duplicate
            // error.
            final Container container = nativeProduct.getContainerById(containerGuid);
            final String containerName = java.util.Objects.equals(containerGuid, Guid.EMPTY)
                    ? nativeProduct.getMainUnit().getName()
                    : (container == null ? null : container.getName());
            // When the product has no container with this id, the error reports the raw id. This
            // return stops validation of the remaining groups, so later duplicates go unreported.
            if (containerName == null) {
                validationInfo.error(LocalizationUtil.getMessage(
                        RestoServerErrors.ThereAreNoContainerInProduct,
                        new Object[]{entry.getKey().getValue1(), nativeProduct.getName()}
                ));
                return;
            }
            final Collection<SupplierPriceListItem> nativeProductItems = entry.getValue();
            // More than one item for the same product and container gives one error naming
            // supplier, product and container.
            if (nativeProductItems.size() > 1) {
                validationInfo.error(LocalizationUtil.getMessage(
                        RestoServerErrors.MoreThenOneNativeProductWithContainerInPriceList,
                        new Object[]{getSupplier().getName(), nativeProduct.getName(), containerName}
                ));
            }
        }
    }

    @Override
    public User getKey() {
        return supplier;
    }

    @org.jetbrains.annotations.NotNull
    public User getSupplier() {
        return supplier;
    }
}
