/*
 * Compares what processed incoming invoices cost in a period with what they would have cost if
 * each product had been bought at its recommended supplier price. buildData runs getAveragePrices
 * twice. One pass substitutes recommended prices and the other uses real prices. Each pass reloads
 * invoices through getIncomingInvoices and walks them in processInvoices. getCouldSaveRecords then
 * joins the two per-product average price lists by product, adding the set of suppliers each
 * product was actually bought from.
 */
package resto.back.reports.foodcost;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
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
import resto.back.documents.DocumentsDao;
import resto.back.store.IncomingInvoice;
import resto.back.store.IncomingInvoiceItem;
import resto.back.store.Product;
import resto.chain.corporation.DepartmentEntity;
import resto.core.RestoServiceLocator;
import resto.db.hibernate.HibernateSession;
import resto.front.User;
import resto.index.IntervalCriteria;
import resto.utils.DateUtils;
import resto.utils.DecimalUtils;
import resto.utils.Exceptions;
import resto.utils.Pair;

public class FoodcostCouldSaveDataBuilder {

    @NotNull
    private final Date researchPeriodDateFrom;

    @NotNull
    private final Date researchPeriodDateTo;

    @Nullable
    private final Set<DepartmentEntity> departments;

    /**
     * Per product, the supplier and unit price to compare against. It is only read here, and a
     * product needs a supplier in it to appear in the hypothetical results.
     */
    @NotNull
    private final Map<Product, SupplierPrice> recommendedPrices;

    public FoodcostCouldSaveDataBuilder(@NotNull Date researchPeriodDateFrom,
                                        @NotNull Date researchPeriodDateTo,
                                        @Nullable Set<DepartmentEntity> departments,
                                        @NotNull Map<Product, SupplierPrice> recommendedPrices) {
        this.researchPeriodDateFrom = DateUtils.copyDate(researchPeriodDateFrom);
        this.researchPeriodDateTo = DateUtils.copyDate(researchPeriodDateTo);
        // A null set is passed on unchanged to the invoice query in getIncomingInvoices.
        this.departments = departments;
        this.recommendedPrices = recommendedPrices;
    }

    public FoodcostCouldSaveData buildData() {
        Collection<FoodcostAveragePriceRecord> hypotheticalAveragePrices = new ArrayList<>();
        // The hypothetical pass gets a null suppliers map because actual suppliers are collected
        // only by the real pass below.
        BigDecimal hypotheticalCost = getAveragePrices(hypotheticalAveragePrices, null, true);

        Map<Product, Set<User>> currentSuppliers = new HashMap<>();
        Collection<FoodcostAveragePriceRecord> realAveragePrices = new ArrayList<>();
        // The real pass fills currentSuppliers with every supplier seen per product, including
        // suppliers of items whose amount is zero.
        BigDecimal realCost = getAveragePrices(realAveragePrices, currentSuppliers, false);


        return new FoodcostCouldSaveData(realCost, hypotheticalCost, getCouldSaveRecords(realAveragePrices, hypotheticalAveragePrices, currentSuppliers));
    }

    /**
     * Joins each hypothetical record with the real record of the same product whose purchased
     * amount is positive. The real list holds at most one record per product, because it is built
     * from a map keyed by product, so each hypothetical record yields zero or one result. The
     * nested scan is quadratic in the number of products. A product missing from the suppliers map
     * gets a new empty set.
     */
    private static List<FoodcostCouldSaveRecord> getCouldSaveRecords(@NotNull Iterable<FoodcostAveragePriceRecord> realAveragePrices,
                                                                     @NotNull Iterable<FoodcostAveragePriceRecord> hypotheticalAveragePrices,
                                                                     @NotNull Map<Product, Set<User>> suppliers) {
        List<FoodcostCouldSaveRecord> result = new ArrayList<>();

        for (FoodcostAveragePriceRecord hypotheticalRecord : hypotheticalAveragePrices) {
            Product product = hypotheticalRecord.getProduct();

            for (FoodcostAveragePriceRecord periodRecord : realAveragePrices) {
                BigDecimal amount = periodRecord.getAmount();
                if(product.equals(periodRecord.getProduct()) && amount.compareTo(BigDecimal.ZERO) > 0) {
                    User recommendedSupplier = hypotheticalRecord.getSupplier();

                    BigDecimal possibleEconomy = hypotheticalRecord.getPossibleEconomy();

                    Set<User> currentSuppliers = suppliers.getOrDefault(product, new HashSet<>());

                    if(recommendedSupplier == null) {
                        throw Exceptions.illegalState("Error during 'Could save' report creation. recommendedSupplier must not be null!");
                    }
                    result.add(new FoodcostCouldSaveRecord(
                            product,
                            currentSuppliers,
                            amount,
                            periodRecord.getAveragePrice(),
                            recommendedSupplier,
                            hypotheticalRecord.getAveragePrice(),
                            possibleEconomy
                    ));
                }
            }

        }

        return result;
    }

    /**
     * Aggregates invoices into per-product price/amount pairs and returns the total invoice cost.
     * Each product's pairs become one record, using FoodcostBuilder.calculateAveragePrice and the
     * summed amount. A product whose average price equals zero produces no record. In recommended
     * mode a record also needs a recommended supplier and a non-zero accumulated economy. In real
     * mode the record has no supplier and zero economy.
     */
    private BigDecimal getAveragePrices(@NotNull Collection<FoodcostAveragePriceRecord> resultRecords,
                                        @Nullable Map<Product, Set<User>> suppliers,
                                        boolean accordingToRecommendPrices) {
        // текущие цены и их количество
        Map<Product, List<Pair<BigDecimal, BigDecimal>>> pricesAndAmounts = Maps.newHashMap();
        // по каким продуктам и на сколько можно экономить
        Map<Product, BigDecimal> productsAndEconomies = Maps.newHashMap();

        BigDecimal invoicesCost = processInvoices(pricesAndAmounts, productsAndEconomies, suppliers, accordingToRecommendPrices);

        pricesAndAmounts.forEach((product, prices) -> {

            BigDecimal averagePrice = FoodcostBuilder.calculateAveragePrice(prices);
            BigDecimal amount = DecimalUtils.sum(prices, p -> p.getSecondStrict());

            if(!DecimalUtils.areEqual(averagePrice, BigDecimal.ZERO)) {
                if(accordingToRecommendPrices) {
                    // The supplier is taken from the configured recommendations, not from the
                    // prices adjusted during invoice processing.
                    SupplierPrice recommendedPrice = recommendedPrices.getOrDefault(product, null);
                    User supplier = recommendedPrice == null ? null : recommendedPrice.getSupplier();
                    BigDecimal possibleEconomy = productsAndEconomies.getOrDefault(product, BigDecimal.ZERO);

                    if(supplier != null && !DecimalUtils.areEqual(possibleEconomy, BigDecimal.ZERO)) {
                        resultRecords.add(new FoodcostAveragePriceRecord(product, supplier, averagePrice, amount, possibleEconomy));
                    }
                } else {
                    resultRecords.add(new FoodcostAveragePriceRecord(product, null, averagePrice, amount, BigDecimal.ZERO));
                }
            }
        });

        return invoicesCost;
    }

    private BigDecimal processInvoices(@NotNull Map<Product, List<Pair<BigDecimal, BigDecimal>>> pricesAndAmounts,
                                       @NotNull Map<Product, BigDecimal> productsAndEconomies,
                                       @Nullable Map<Product, Set<User>> suppliers,
                                       boolean accordingToRecommendPrices) {
        // Invoices arrive latest first, and that order decides how changedPrices below evolves.
        Collection<IncomingInvoice> invoices = getIncomingInvoices();

        BigDecimal invoicesCost = BigDecimal.ZERO;

        // Recommendations overridden by the recommended supplier's own invoice prices; the map
        // lives only for this pass.
        Map<Product, SupplierPrice> changedPrices = Maps.newHashMap();

        // заводим каждый инвойс
        for(IncomingInvoice invoice : invoices) {
            User supplier = invoice.getSupplier();
            // An invoice without a supplier adds no cost, no price pairs and no suppliers.
            if(supplier == null) {
                continue;
            }

            BigDecimal invoiceCost = BigDecimal.ZERO;
            for(IncomingInvoiceItem item : invoice.getItems()) {
                BigDecimal currentPrice = FoodcostBuilder.getPricePerUnit(item);
                Product product = item.getProduct();
                BigDecimal amount = item.getAmount();

                BigDecimal price = currentPrice;

                if(accordingToRecommendPrices) {
                    // An override in changedPrices takes precedence over the configured
                    // recommendation.
                    SupplierPrice recommendedPrice = changedPrices.getOrDefault(product, recommendedPrices.getOrDefault(product, null));
                    if(recommendedPrice != null) {

                        // Here the goods come from the recommended supplier itself, so the invoice
                        // price is kept and no economy is counted. If that price differs from the
                        // one in force, it becomes the comparison price for items processed later,
                        // which come from older invoices.
                        if(supplier.equals(recommendedPrice.getSupplier())) {
                            if(!DecimalUtils.areEqual(recommendedPrice.getPricePerUnit(), price)) {
                                changedPrices.put(product, new FoodcostSupplierPrice(price, supplier));
                            }
                        } else {
                            // For another supplier, the recommended price replaces the invoice
                            // price only when it is lower. Example: invoice price 120 per unit,
                            // recommended 100 and amount 5 give price 100 and economy (120 − 100)
                            // × 5 = 100. With a recommended price of 130, the price stays 120 and
                            // the economy is 0.
                            if(recommendedPrice.getPricePerUnit().compareTo(currentPrice) < 0) {
                                price = recommendedPrice.getPricePerUnit();
                            }
                            BigDecimal possibleEconomy = DecimalUtils.DEFAULT_DECIMAL_STRATEGY
                                    .multiply(currentPrice.subtract(price), amount);
                            // The zero entry is created even for a zero economy and the economy is
                            // then added, so the map holds a running sum per product.
                            productsAndEconomies.putIfAbsent(product, BigDecimal.ZERO);
                            productsAndEconomies.computeIfPresent(product, (k, value) -> value.add(possibleEconomy));
                        }
                    }
                }

                // The cost uses the possibly substituted price, so in recommended mode the total
                // is the hypothetical cost.
                invoiceCost = invoiceCost.add(DecimalUtils.DEFAULT_DECIMAL_STRATEGY.multiply(price, amount));
                // Zero-amount items stay out of the average-price input but still add their
                // supplier below.
                if(!DecimalUtils.areEqual(amount, BigDecimal.ZERO)) {
                    pricesAndAmounts.computeIfAbsent(product, k -> Lists.newArrayList()).add(new Pair<>(price, amount));
                }
                if(suppliers != null) {
                    suppliers.computeIfAbsent(product, k -> new HashSet<>()).add(supplier);
                }
            }

            invoicesCost = invoicesCost.add(invoiceCost);
        }

        return invoicesCost;
    }

    @NotNull
    private Collection<IncomingInvoice> getIncomingInvoices() {
        // The period is built with betweenIncludingLower from the stored dates. The departments
        // set, possibly null, and a null supplier argument go to the DAO as they are.
        IntervalCriteria<Date> dateCriteria = IntervalCriteria.betweenIncludingLower(researchPeriodDateFrom, researchPeriodDateTo);
        Comparator<IncomingInvoice> comparingIncomingDate = Comparator.comparing(AbstractDocument::getDateIncoming);
        // The DAO lookup runs inside HibernateSession.exec.
        Collection<IncomingInvoice> invoices = HibernateSession.exec(() -> {
            DocumentsDao dao = RestoServiceLocator.get(DocumentsDao.class);
            return dao.getProcessedInvoicesByDepartmentsAndSupplier(
                    IncomingInvoice.class,
                    dateCriteria,
                    departments,
                    null);
        });

        // Sorted by incoming date, latest first, which processInvoices relies on for its price
        // overrides.
        return invoices.stream().sorted(comparingIncomingDate.reversed()).collect(Collectors.toList());
    }
}
