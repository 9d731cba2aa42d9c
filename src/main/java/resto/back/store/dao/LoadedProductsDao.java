/*
 * Builds the in-memory indexes that product lookups rely on and answers those lookups from them.
 * The constructor creates each view and hands it to the entity manager under the entity type it
 * covers; the query methods only read the views. Article and barcode lookups throw when they find
 * more than one match, and article lookups prefer entities not marked deleted over deleted ones.
 * FUNCTION_SORT_KEY orders the children of a group by position, or by code and name when no
 * position is set.
 */
package resto.back.store.dao;

import com.google.common.base.Function;
import com.google.common.base.Predicates;
import com.google.common.collect.Ordering;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.function.Predicate;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.RestoException;
import resto.back.store.Product;
import resto.back.store.ProductCategory;
import resto.back.store.ProductGroup;
import resto.back.store.ProductTreeEntity;
import resto.back.store.alcohol.AlcoholClass;
import resto.db.AbstractMemoryEntityManager;
import resto.db.Entity;
import resto.db.Guid;
import resto.db.LocalizableNamePersistedEntity;
import resto.db.PersistedEntity;
import resto.front.ServiceFee;
import resto.front.order.discount.DiscountType;
import resto.index.DefaultIndexedView;
import resto.index.IndexHashingStrategy;
import resto.index.MultiIndexedView;

public class LoadedProductsDao implements ProductsDao {
    /** Индекс классов алкогольной продукции по коду. */
    private final DefaultIndexedView<AlcoholClass, String, Guid, Guid> indexAlcoholClassByCode;

    /** Индекс продуктов по родительской группе, в том числе без родительской. */
    private final DefaultIndexedView<Product, ProductGroup, String, Guid> indexProductByParent;

    /** Индекс групп по родительской группе, в том числе без родительской. */
    private final DefaultIndexedView<ProductGroup, ProductGroup, String, Guid> indexGroupByParent;

    /** Индекс продуктов по категории.*/
    private final DefaultIndexedView<Product, ProductCategory, String, Guid> indexProductByCategory;

    /** Индекс продуктов по артикулу.*/
    private final DefaultIndexedView<ProductTreeEntity, String, String, Guid> indexProductTreeEntityByArticle;

    /** Индекс продуктов по штихкоду.*/
    private final DefaultIndexedView<Product, String, String, Guid> indexProductByGtin;

    /** Индекс товаров по SeriveFee */
    private final MultiIndexedView<ServiceFee, Product, String, Guid> indexProductByServiceFee;

    /** Индекс ДизкоунтТипов по SeriveFee */
    private final MultiIndexedView<ServiceFee, DiscountType, String, Guid> indexDiscountTypeByServiceFee;

    public LoadedProductsDao(AbstractMemoryEntityManager entityManager) {
        // Codes compare with IndexHashingStrategy.EQUALITY, so equal strings match. This is the
        // only view built with the trailing true argument.
        indexAlcoholClassByCode = new DefaultIndexedView<>(
                "AlcoholClass_code",
                (AlcoholClass item) -> item.getCode(),
                IndexHashingStrategy.EQUALITY,
                Predicates.<AlcoholClass>alwaysTrue(),
                Entity.FUNCTION_ID,
                Ordering.<Guid> natural(),
                Entity.FUNCTION_ID,
                Ordering.<Guid> natural(),
                true
        );
        entityManager.addIndexedView(AlcoholClass.class, indexAlcoholClassByCode);

        indexProductByParent = createIndexParentGroup();
        entityManager.addIndexedView(Product.class, indexProductByParent);

        // Category keys use IDENTITY hashing, so getProductsByCategory must pass the same category
        // instances the products hold. The sort key maps a null item to an empty name.
        indexProductByCategory = new DefaultIndexedView<>(
                "Product_category",
                (Product item) -> item.getCategory(),
                IndexHashingStrategy.IDENTITY,
                Predicates.<Product>alwaysTrue(),
                Entity.FUNCTION_ID,
                Ordering.<Guid> natural(),
                item -> (item != null) ? item.getName() : "",
                Ordering.natural()
        );

        entityManager.addIndexedView(Product.class, indexProductByCategory);

        // Registered on ProductTreeEntity, so one view holds both groups and products that share
        // an article. getProductTreeEntityByNum tells them apart by predicate.
        indexProductTreeEntityByArticle = new DefaultIndexedView<>(
                "ProductTreeEntity_num",
                (ProductTreeEntity product) -> product.getNum(),
                IndexHashingStrategy.EQUALITY,
                Predicates.<ProductTreeEntity>alwaysTrue(),
                Entity.FUNCTION_ID,
                Ordering.<Guid> natural(),
                LocalizableNamePersistedEntity::getName,
                Ordering.natural()
        );

        entityManager.addIndexedView(ProductTreeEntity.class, indexProductTreeEntityByArticle);

        indexProductByGtin = new DefaultIndexedView<>(
                "Product_gtin",
                (Product product) -> product.getGtin(),
                IndexHashingStrategy.EQUALITY,
                Predicates.<Product>alwaysTrue(),
                Entity.FUNCTION_ID,
                Ordering.<Guid> natural(),
                LocalizableNamePersistedEntity::getName,
                Ordering.natural()
        );

        entityManager.addIndexedView(Product.class, indexProductByGtin);

        // Built by the same factory as the product view, so groups and products under one parent
        // sort by the same key. Both views are named Product_parent but are registered under
        // different entity types.
        indexGroupByParent = createIndexParentGroup();
        entityManager.addIndexedView(ProductGroup.class, indexGroupByParent);

        // One service fee is indexed under each product it covers; deleted fees are left out.
        // getServiceFee expects at most one fee per product.
        indexProductByServiceFee = new MultiIndexedView<>(
                "Product_serviceFee",
                ServiceFee.FUNCTION_SERVICES,
                IndexHashingStrategy.IDENTITY,
                Predicates.<ServiceFee>not(PersistedEntity::isDeleted),
                Entity.FUNCTION_ID,
                Ordering.<Guid> natural(),
                LocalizableNamePersistedEntity::getName,
                Ordering.natural()
        );

        entityManager.addIndexedView(ServiceFee.class, indexProductByServiceFee);

        // Maps each discount type that a non-deleted fee covers back to that fee, for
        // getServiceFee(DiscountType).
        indexDiscountTypeByServiceFee = new MultiIndexedView<>(
                "DiscountType_serviceFee",
                ServiceFee.FUNCTION_DISCOUNTS,
                IndexHashingStrategy.IDENTITY,
                Predicates.<ServiceFee>not(PersistedEntity::isDeleted),
                Entity.FUNCTION_ID,
                Ordering.<Guid> natural(),
                LocalizableNamePersistedEntity::getName,
                Ordering.natural()
        );

        entityManager.addIndexedView(ServiceFee.class, indexDiscountTypeByServiceFee);
    }

    /**
     * Generic so one definition serves the Product and ProductGroup views. Entries are keyed by
     * parent instance and ordered by the FUNCTION_SORT_KEY string.
     */
    private static <T extends ProductTreeEntity> DefaultIndexedView<T, ProductGroup, String, Guid> createIndexParentGroup() {
        return new DefaultIndexedView<>(
                "Product_parent",
                (T item) -> item.getParent(),
                IndexHashingStrategy.IDENTITY,
                Predicates.<T>alwaysTrue(),
                Entity.FUNCTION_ID,
                Ordering.<Guid> natural(),
                FUNCTION_SORT_KEY,
                Ordering.<String> natural()
        );
    }

    /** Ключ сортировки групп продуктов и самих продуктов: по позиции, а если она не задана — по коду и названию. */
    public static final Function<ProductTreeEntity, String> FUNCTION_SORT_KEY = product -> {
        // The position is zero-padded to eight digits so string order matches numeric order: 7
        // becomes 00000007 and sorts before 00000042, whereas an unpadded 7 would sort after 42.
        // Without a position the key is code, newline, name, so entities with equal codes fall
        // back to name order.
        if (product.getPosition() != null) {
            return String.format("%08d", product.getPosition());
        }
        return product.getCode() + "\n" + product.getName();
    };

    @Nullable
    public AlcoholClass tryGetAlcoholClassByCode(@Nullable String code) {
        // A null code returns null without touching the index.
        return code == null ? null : indexAlcoholClassByCode.getUniqueElement(code);
    }

    @Override
    public Collection<ProductGroup> getChildGroups(ProductGroup group) {
        return indexGroupByParent.getAll(group);
    }

    @NotNull
    @Override
    public Collection<Product> getChildProducts(ProductGroup group) {
        return indexProductByParent.getAll(group);
    }

    @NotNull
    public Collection<Product> getChildProducts(Collection<ProductGroup> groups) {
        // Collects the products of all the given groups in one index call.
        return indexProductByParent.getAll(groups);
    }

    @NotNull
    public Collection<Product> getProductsByCategory(Collection<ProductCategory> productCategories) {
        return indexProductByCategory.getAll(productCategories);
    }

    @Nullable
    public Product getProductByArticleNum(String article, @Nullable Boolean supplierProduct) {
        // Starts from the product-only predicate. A non-null supplierProduct adds a test that
        // keeps outer products for true and non-outer ones for false. Predicate.and evaluates the
        // product check first and skips the second test when it fails, so the cast to Product
        // never sees a group.
        Predicate<ProductTreeEntity> productFilter = ProductTreeEntity.PRODUCT_PREDICATE;
        if (supplierProduct != null) {
            productFilter = productFilter.and(p -> supplierProduct && ((Product) p).isOuter()
                                           || !supplierProduct && !((Product) p).isOuter());
        }
        return (Product) getProductTreeEntityByNum(article, productFilter);
    }

    @Nullable
    public ProductGroup getProductGroupByArticleNum(String article) {
        return (ProductGroup) getProductTreeEntityByNum(article, ProductTreeEntity.PRODUCT_GROUP_PREDICATE);
    }

    @Nullable
    private ProductTreeEntity getProductTreeEntityByNum(String article, @NotNull Predicate<ProductTreeEntity> filter) {
        // Matches are split into live and deleted lists in index order. A single live match wins
        // even if deleted entities share the article, and deleted ones count only when no live one
        // exists. For example, one live and two deleted returns the live entity, no live and two
        // deleted throws DuplicateNumException, and no match returns null.
        List<ProductTreeEntity> actualSubSet = new ArrayList<>();
        List<ProductTreeEntity> deletedSubSet = new ArrayList<>();
        indexProductTreeEntityByArticle.getAll(article).stream()
                .filter(filter) // ProductGroup & Product
                .forEachOrdered(p -> {
                    if (p.isDeleted()) {
                        deletedSubSet.add(p);
                    } else {
                        actualSubSet.add(p);
                    }
                });

        if (actualSubSet.size() == 1) {
            return actualSubSet.get(0);
        } else if (actualSubSet.size() > 1) {
            throw new DuplicateNumException("One entity expected for article=%s but %d found: %s", article, actualSubSet.size(), actualSubSet);
        } else if (deletedSubSet.size() == 1) {
            return deletedSubSet.get(0);
        } else if (deletedSubSet.size() > 1) {
            throw new DuplicateNumException("One entity expected for article=%s but %d found: %s", article, deletedSubSet.size(), deletedSubSet);
        } else {
            return null;
        }
    }

    @Nullable
    public Product getProductByGtin(@NotNull String gtin) {
        // Barcodes compare by equality. More than one product with the same barcode is an error,
        // and the message reports only the count.
        final Collection<Product> products = indexProductByGtin.getAll(gtin);
        if (products.isEmpty()) return null;
        if (products.size() > 1)
            throw RestoException.format("One product expected for gtin=%s but found: %s", gtin, products.size());
        return products.iterator().next();
    }

    @Nullable
    public ServiceFee getServiceFee(@NotNull Product product) {
        return indexProductByServiceFee.getUniqueElement(product);
    }

    @Nullable
    public ServiceFee getServiceFee(@NotNull DiscountType discountType) {
        // Discount types have their own view, so a fee covering both a product and a discount type
        // answers both overloads.
        return indexDiscountTypeByServiceFee.getUniqueElement(discountType);
    }

}
