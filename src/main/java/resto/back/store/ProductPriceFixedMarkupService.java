/*
 * Remote service "priceMarkup" that prices product sizes with a fixed markup and threshold, and
 * also finds which products need pricing. The pricing for each department is done by
 * SingleDepartmentPriceBuilder; the multi-department call just repeats it per department. The
 * product search takes products received on non-deleted incoming invoices in a period and expands
 * them through assembly charts to every product that uses them, directly or through other
 * products. autoGenerateNewProductPrices chains these steps: it measures from the last processed
 * menu change, collects and expands the received products, optionally narrows them to a production
 * document, and prices them from cost.
 */
package resto.back.store;

import com.google.common.collect.Lists;

import java.math.BigDecimal;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.back.documents.AbstractDocument;
import resto.back.documents.DocumentStatus;
import resto.back.pricing.ClientPriceCategory;
import resto.caller.Arg;
import resto.caller.Op;
import resto.chain.corporation.CorporationService;
import resto.chain.corporation.DepartmentEntity;
import resto.chain.menu.RoundRule;
import resto.chain.menu.TreeMenuChangeDocument;
import resto.core.RestoExecutor;
import resto.core.RestoServiceLocator;
import resto.db.EntityManager;
import resto.db.Guid;
import resto.db.hibernate.HibernateUtil;
import resto.db.hibernate.TypedCriteria;
import resto.rpc.RemoteService;
import resto.rpc.UsesDB;
import resto.utils.DateInterval;

@RemoteService(name = "priceMarkup")
public class ProductPriceFixedMarkupService {
    /**
     * Builds the price map for one department; priceCategory may be null, and all other rules live
     * in SingleDepartmentPriceBuilder.
     */
    @UsesDB
    public static Map<ProductSizeKey, BigDecimal> calculatePricesWithFixedMarkupAndThreshold(@Arg("products") Set<ProductSizeKey> products,
                                                                                             @Arg("department") DepartmentEntity department,
                                                                                             @Arg("date") Date date,
                                                                                             @Arg("markupOptions") @NotNull ProductPriceMarkupOptions markupOptions,
                                                                                             @Arg("priceCategory") @Nullable ClientPriceCategory priceCategory) {
        return new SingleDepartmentPriceBuilder(priceCategory, markupOptions, date, products, department).buildPricesMap();
    }

    @Op
    @UsesDB
    public static Map<DepartmentEntity, Map<ProductSizeKey, BigDecimal>> calculatePricesWithFixedMarkupAndThresholdForDepartments(@Arg("products") Set<ProductSizeKey> products,
                                                                                                                                  @Arg("departments") @Nullable Collection<DepartmentEntity> departments,
                                                                                                                                  @Arg("date") Date date,
                                                                                                                                  @Arg("markupOptions") @NotNull ProductPriceMarkupOptions markupOptions,
                                                                                                                                  @Arg("priceCategory") @Nullable ClientPriceCategory priceCategory) {
        // A null departments argument means every non-deleted department; each department is
        // priced by a separate call, so the work grows with the number of departments.
        Map<DepartmentEntity, Map<ProductSizeKey, BigDecimal>> result = new HashMap<>();
        if (departments == null)
            departments = getAllDepartments();
        for (DepartmentEntity department : departments)
            result.put(department, calculatePricesWithFixedMarkupAndThreshold(products, department, date, markupOptions, priceCategory));
        return result;
    }

    @NotNull
    private static List<DepartmentEntity> getAllDepartments() {
        // Runs the entity load now through RestoExecutor rather than on the calling thread.
        return RestoServiceLocator.get(RestoExecutor.class).execNow(() -> RestoServiceLocator.get(EntityManager.class).getAllNotDeletedCopy(DepartmentEntity.class));
    }

    /**
     * Both interval ends are inclusive; a null stores set accepts items from any store, and items
     * with no product are skipped, so the result holds each product once.
     */
    @UsesDB
    public static Set<Product> findIncomeProducts(DateInterval intervalInList, Set<Store> stores) {
        Set<Product> incomingProducts = new HashSet<>();
        Collection<IncomingInvoice> incomingInvoices = TypedCriteria.forClass(IncomingInvoice.class)
                .add(IncomingInvoice.DATE_INCOMING.betweenInclusive(intervalInList.getDateFrom(), intervalInList.getDateTo()))
                .add(IncomingInvoice.STATUS.isNotEqualTo(DocumentStatus.DELETED))
                .list();
        for (IncomingInvoice invoice : incomingInvoices) {
            for (var item : invoice.getItems())
                if (item.getProduct() != null && (stores == null || stores.contains(item.getStore())))
                    incomingProducts.add(item.getProduct());
        }
        return incomingProducts;
    }

    /**
     * Возвращает блюда, зависящие от блюд в списке
     */
    public static Set<Product> findProductUsagesInAssemblyCharts(Set<Product> products, Date date) {
        // A null date means the assembly charts are read as of the current moment.
        if (date == null)
            date = new Date();
        // The input products are always part of the result, whether or not anything uses them;
        // their direct users are added next.
        Set<Product> allProducts = new HashSet<>(products);
        // Maps a product to the list of products that use it, as of the given date; products with
        // no users have no entry.
        Map<Product, List<Product>> asmCharts = ProductsAssemblyInfoService.getProductUsagesSummary(date);
        for (Product product : products) {
            List<Product> productUsages = asmCharts.get(product);
            if (productUsages != null)
                allProducts.addAll(productUsages);
        }

        // Example: A is used by B and B by C; allProducts starts as {A, B}, round one finds {B, C}
        // and keeps only {C}, round two finds nothing, giving {A, B, C}.
        Set<Product> newProducts = new HashSet<>(allProducts);
        Set<Product> prevProducts = new HashSet<>();
        // Each round looks up users of the products found in the previous round and adds them. The
        // loop ends once a round finds no users that were not already collected.
        do {
            for (Product product : newProducts) {
                List<Product> productUsages = asmCharts.get(product);
                if (productUsages != null) {
                    prevProducts.addAll(productUsages);
                }
            }
            // Dropping products that are already collected is what ends the loop, even if assembly
            // charts refer to each other in a cycle.
            prevProducts.removeAll(allProducts);
            allProducts.addAll(prevProducts);
            newProducts.clear();
            newProducts.addAll(prevProducts);
            prevProducts.clear();

        } while (!newProducts.isEmpty());
        return allProducts;
    }

    /**
     * Returns the latest incoming date among processed tree menu change documents, or null when
     * there are none.
     */
    public static Date getLastMenuChangeDate() {
        return HibernateUtil.fetch(TreeMenuChangeDocument.class,
                AbstractDocument.STATUS.isEqualTo(DocumentStatus.PROCESSED),
                AbstractDocument.DATE_INCOMING.typedMax());
    }

    private static ProductionDocument getProductionDocument(Guid documentId) {
        return RestoServiceLocator.get(EntityManager.class).get(ProductionDocument.class, documentId);
    }

    @Op
    @UsesDB
    public static Map<ProductSizeKey, BigDecimal> autoGenerateNewProductPrices(@Arg("department") DepartmentEntity department,
                                                                               @Arg("thresholdPercent") BigDecimal thresholdPercent,
                                                                               @Arg("productionDocumentId") Guid productionDocumentId,
                                                                               @Arg("roundRule") RoundRule roundRule) {
        // The production document is loaded through the executor only when an id is given;
        // otherwise no narrowing happens later.
        ProductionDocument productionDocument = productionDocumentId != null
                ? RestoServiceLocator.get(RestoExecutor.class).execNow(() -> getProductionDocument(productionDocumentId))
                : null;
        Set<Product> products;
        Date measurementStartDate = getLastMenuChangeDate();
        // With no processed menu change, measurement starts at the period start date from
        // EntityManager.
        if (measurementStartDate == null)
            measurementStartDate = RestoServiceLocator.get(EntityManager.class).getPeriodStartDate();
        Date now = new Date();
        // A null department passes null stores, so invoices from all stores count.
        Set<Product> incomeProducts = findIncomeProducts(new DateInterval(measurementStartDate, now),
                department != null ? new HashSet<>(CorporationService.getStores(department)) : null);
        // The assembly-chart expansion runs through the executor as of the same moment that ends
        // the measurement interval.
        products = RestoServiceLocator.get(RestoExecutor.class).execNow(() -> findProductUsagesInAssemblyCharts(incomeProducts, now));

        if (productionDocument != null) {
            // Keeps only products that appear among the production document items; Lists.transform
            // gives a view that retainAll queries with contains.
            products.retainAll(Lists.transform(productionDocument.getItems(), AbstractProductDocumentItem::getProduct));
        }
        // Prices come from cost price with the given round rule and threshold, with no markup
        // percent, no markup value, NDS included and no NDS percent; null round rule or threshold
        // fall back to the option defaults.
        ProductPriceMarkupOptions markupOptions = new ProductPriceMarkupOptions(
                ProductPriceMarkupPriceSourceKind.COST_PRICE,
                roundRule,
                thresholdPercent,
                null,
                null,
                true,
                null);
        // Each product is keyed with a null size.
        Set<ProductSizeKey> productSizeKeys = products.stream().map(p -> new ProductSizeKey(p, null)).collect(Collectors.toSet());
        // Prices are computed as of the same moment, with no client price category.
        return calculatePricesWithFixedMarkupAndThreshold(productSizeKeys, department, now,
                markupOptions,
                null);
    }
}
