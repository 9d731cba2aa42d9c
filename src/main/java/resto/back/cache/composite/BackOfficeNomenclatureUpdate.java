/*
 * Carries one nomenclature snapshot for a back-office client: a revision, a full-update flag and
 * seven optional maps, most keyed by product. CompositeUpdateService fills some of the maps in one
 * instance and the rest in another. It then copies both into a new instance through the long
 * constructor. The protected fields are assigned directly by that service from the same package,
 * so any map it does not set stays null.
 */
package resto.back.cache.composite;

import com.google.common.base.MoreObjects;

import java.math.BigDecimal;
import java.util.Date;
import java.util.Map;
import java.util.Set;

import org.jetbrains.annotations.Nullable;

import resto.back.store.AllergenGroup;
import resto.back.store.Product;
import resto.back.store.ProductCostAndOutput;
import resto.back.store.ProductTreeEntity;
import resto.back.store.ProductTreeWarning;
import resto.back.store.ProductWriteoffStrategy;
import resto.db.ConstructorWithoutArgs;
import resto.db.DataClass;
import resto.db.Guid;
import resto.utils.collect.CollectionsUtil;

/**
 * Композитное обновление, включающее в себя различную номенклатурную информацию
 */
@DataClass
public class BackOfficeNomenclatureUpdate {

    /**
     * Revision of the Entity data
     */
    protected int revision;

    /**
     * Индикатор полноты обновления
     */
    protected boolean fullUpdate;

    /**
     * Each map may be null, meaning that part was never filled; in the merged instance built by
     * CompositeUpdateService all seven are assigned from the service calls that produce them.
     */
    @Nullable
    protected Map<Product, ProductCostAndOutput> productCostPricesByDepartment;
    @Nullable
    protected Map<Product, BigDecimal> productsBalanceForDate;
    @Nullable
    protected Map<Product, Date> lastInventoryDates;
    @Nullable
    protected Map<ProductTreeEntity, ProductTreeWarning> productTreeWarnings;
    @Nullable
    protected Map<Product, Set<AllergenGroup>> allergenGroups;
    @Nullable
    protected Map<Product, ProductWriteoffStrategy> currentWriteoffStrategyForProducts;
    /**
     * Unlike the other maps, this one is keyed by Guid rather than by an entity, with one String
     * per id.
     */
    @Nullable
    protected Map<Guid, String> productUsagesSummary;

    /**
     * Marked with ConstructorWithoutArgs. It leaves revision at 0, fullUpdate false and every map
     * null, which is how CompositeUpdateService starts the part it fills inside the EntityManager
     * transaction.
     */
    @SuppressWarnings("unused")
    @ConstructorWithoutArgs
    protected BackOfficeNomenclatureUpdate() {
    }

    /**
     * Sets only the two header fields; every map stays null until assigned directly.
     */
    public BackOfficeNomenclatureUpdate(int revision, boolean fullUpdate) {
        this.revision = revision;
        this.fullUpdate = fullUpdate;
    }

    /**
     * Stores each map reference as given, without copying, so later changes to a passed map show
     * through this object.
     */
    public BackOfficeNomenclatureUpdate(int revision, boolean fullUpdate, @Nullable Map<Product, ProductCostAndOutput> productCostPricesByDepartment,
                                        @Nullable Map<Product, BigDecimal> productsBalanceForDate, @Nullable Map<Product, Date> lastInventoryDates,
                                        @Nullable Map<ProductTreeEntity, ProductTreeWarning> productTreeWarnings,
                                        @Nullable Map<Product, Set<AllergenGroup>> allergenGroups,
                                        @Nullable Map<Product, ProductWriteoffStrategy> currentWriteoffStrategyForProducts,
                                        @Nullable Map<Guid, String> productUsagesSummary) {
        this.revision = revision;
        this.fullUpdate = fullUpdate;
        this.productCostPricesByDepartment = productCostPricesByDepartment;
        this.productsBalanceForDate = productsBalanceForDate;
        this.lastInventoryDates = lastInventoryDates;
        this.productTreeWarnings = productTreeWarnings;
        this.allergenGroups = allergenGroups;
        this.currentWriteoffStrategyForProducts = currentWriteoffStrategyForProducts;
        this.productUsagesSummary = productUsagesSummary;
    }

    /**
     * Prints the revision and the flag, then passes each map through CollectionsUtil.tryGetSize
     * instead of printing its entries.
     */
    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this)
                .add("revision", revision)
                .add("fullUpdate", fullUpdate)
                .add("productCostPricesByDepartment", CollectionsUtil.tryGetSize(productCostPricesByDepartment))
                .add("productsBalanceForDate", CollectionsUtil.tryGetSize(productsBalanceForDate))
                .add("lastInventoryDates", CollectionsUtil.tryGetSize(lastInventoryDates))
                .add("productTreeWarnings", CollectionsUtil.tryGetSize(productTreeWarnings))
                .add("allergenGroups", CollectionsUtil.tryGetSize(allergenGroups))
                .add("currentWriteoffStrategyForProducts", CollectionsUtil.tryGetSize(currentWriteoffStrategyForProducts))
                .add("productUsagesSummary", CollectionsUtil.tryGetSize(productUsagesSummary))
                .toString();
    }
}
