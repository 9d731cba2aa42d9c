/*
 * Estimates a reorder quantity per product and store from average consumption. Write-off
 * transactions over the configured period are summed per store and product, and each total is
 * scaled by the days to cover divided by the period length. The sums are loaded through a
 * read-only session on the first getAmount call and then reused, as is the set of banquet sales
 * document ids. An instance therefore reflects the data as it stood when first used. The product
 * pairs and the parameters come from inherited fields.
 */
package resto.back.store.reorder.algorithms;

import com.google.common.collect.Maps;

import java.math.BigDecimal;
import java.util.Collection;
import java.util.Date;
import java.util.Iterator;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.back.accounting.Account;
import resto.back.accounting.TransactionWrapper;
import resto.back.accounting.dao.TransactionsDao;
import resto.back.documents.DocumentsDao;
import resto.back.store.Product;
import resto.back.store.ProductWriteoffTransaction;
import resto.back.store.SalesDocument;
import resto.back.store.Store;
import resto.core.RestoServiceLocator;
import resto.db.Guid;
import resto.db.hibernate.HibernateSession;
import resto.front.User;
import resto.index.IntervalCriteria;
import resto.utils.DateUtils;
import resto.utils.DecimalUtils;

public class AverageAlgorithm extends StoreReplenishmentAlgorithm {

    /**
     * Per store, the total quantity written off per product in the calculation period; this stays
     * null until the first getAmount call fills it.
     */
    private Map<Account, Map<Product, BigDecimal>> productAmountsByStores;
    private Collection<Guid> banquetDocuments;

    @Override
    @NotNull
    protected BigDecimal getAmount(@NotNull Product product,
                                   @NotNull Store store,
                                   @Nullable User productSupplier,
                                   @Nullable BigDecimal invoiceItemAmount) {
        if (productAmountsByStores == null) {
            calculateProductAmountsByStores();
        }
        Map<Product, BigDecimal> amountsForStore = productAmountsByStores.get(store);
        BigDecimal amount = amountsForStore.get(product);
        // A product with no write-offs in the period gets zero rather than a scaled value.
        if (amount == null) {
            return BigDecimal.ZERO;
        }

        // Worked case: 30 units are written off over a period that getDaysBetween reports as 9
        // days apart, so the length here is 10. With 2 delivery days and 5 estimated days, the
        // result is 30 × 7 / 10 = 21.
        BigDecimal calculationPeriodLength = new BigDecimal(DateUtils.getDaysBetween(averageAlgorithmParameters.getCalculationPeriodFrom(),
                averageAlgorithmParameters.getCalculationPeriodTo()) + 1);
        BigDecimal estimatedDays = new BigDecimal(averageAlgorithmParameters.getDeliveryDays() + averageAlgorithmParameters.getEstimatedDays());
        return DecimalUtils.MATH_AMOUNT_STRATEGY.divide(amount.multiply(estimatedDays), calculationPeriodLength);
    }

    private void calculateProductAmountsByStores() {

        // A null on either side of a pair throws here. Duplicates are dropped so that each product
        // and each store is queried only once.
        Collection<Product> products = productsAndStores.stream().map(p -> Objects.requireNonNull(p.getFirst())).distinct().collect(Collectors.toList());
        Collection<Store> stores = productsAndStores.stream().map(p -> Objects.requireNonNull(p.getSecond())).distinct().collect(Collectors.toList());

        this.productAmountsByStores = Maps.newHashMap();
        // Every requested store gets an empty map up front. The loop below can then add to it
        // without a null check, and getAmount finds a map for each store in the pairs.
        for (Store store : stores) {
            productAmountsByStores.put(store, Maps.newHashMap());
        }

        HibernateSession.execReadonly(() -> {
            TransactionsDao transactionsDao = RestoServiceLocator.get(TransactionsDao.class);
            Iterator<? extends TransactionWrapper> rows = transactionsDao.selectRange(calculationInterval(), stores, products, TransactionsDao.SortOrder.ASCENDING);
            while (rows.hasNext()) {
                TransactionWrapper tw = rows.next();
                ProductWriteoffTransaction productWriteoff = tw.get() instanceof ProductWriteoffTransaction ? (ProductWriteoffTransaction) tw.get() : null;
                // Only write-offs that name a product and are taken from one of the requested
                // stores are counted; every other transaction kind in the range is ignored.
                if (productWriteoff != null && productWriteoff.getProductWrittenOff() != null && stores.contains(productWriteoff.getAccountFrom())) {
                    if (averageAlgorithmParameters.isIncludeBanquetOrders() || !isBanquetTransaction(productWriteoff)) {
                        Account store = productWriteoff.getAccountFrom();
                        Product product = productWriteoff.getProductWrittenOff();
                        // Quantities add up across matching write-offs, so write-offs of 3 and 4
                        // leave 7 for that product in that store.
                        BigDecimal amount = productWriteoff.getAmountFrom();
                        Map<Product, BigDecimal> amountsForStore = productAmountsByStores.get(store);
                        BigDecimal totalAmount = amountsForStore.getOrDefault(product, BigDecimal.ZERO);
                        amountsForStore.put(product, totalAmount.add(amount));
                    }
                }
            }
        });
    }

    private IntervalCriteria<Date> calculationInterval() {
        return DateUtils.getBizDaysCriteria(averageAlgorithmParameters.getCalculationPeriodFrom(), averageAlgorithmParameters.getCalculationPeriodTo());
    }

    private boolean isBanquetTransaction(@NotNull ProductWriteoffTransaction transaction) {
        // Banquet sales document ids for the same interval are loaded once into a set, so each
        // later check is a single lookup by the write-off's document id.
        if (banquetDocuments == null) {
            DocumentsDao dao = RestoServiceLocator.get(DocumentsDao.class);
            banquetDocuments = dao.getDocumentsReadOnly(SalesDocument.class, calculationInterval()).stream()
                    .filter(SalesDocument::isBanquet)
                    .map(SalesDocument::getId)
                    .collect(Collectors.toSet());
        }

        return banquetDocuments.contains(transaction.getDocumentId());
    }
}
