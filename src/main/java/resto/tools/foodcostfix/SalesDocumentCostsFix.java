/*
 * Reworks the corrected recipe write-offs of a sales document so that their total cost matches a
 * given share of the items' after-discount sums. adjustDocumentCost compares the current cost with
 * that target and then does one of three things: it clears every item's corrected chart, it lowers
 * write-offs in removeExcess, or it raises the first item's write-offs in removeShortage. It then
 * reprocesses the document. Both adjustment paths price products from the price table at the
 * document's incoming date. Both walk store/product pairs in the order built by
 * getProductsSortedByAmountsLeft, within the minimum and maximum store balance levels.
 */
package resto.tools.foodcostfix;

import com.google.common.collect.HashMultimap;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Multimap;
import com.google.common.collect.Sets;

import java.math.BigDecimal;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import resto.DisplayableException;
import resto.back.reports.StoreProductPair;
import resto.back.store.Product;
import resto.back.store.SalesDocument;
import resto.back.store.SalesDocumentItem;
import resto.back.store.Store;
import resto.back.store.recompute.PriceTable;
import resto.back.store.recompute.PriceTableItem;
import resto.chain.corporation.DepartmentEntity;
import resto.core.RestoServiceLocator;
import resto.db.EntityManager;
import resto.localization.generated.RestoServerErrors;
import resto.utils.DecimalUtils;
import resto.utils.Functions;
import resto.utils.collect.AmountMap;

public class SalesDocumentCostsFix extends AbstractSalesDocumentFix {
    /**
     * Target share of the total after-discount sum, never negative: 0.3 with items summing to 1000
     * gives a target cost of 300.
     */
    private final BigDecimal foodCost;

    public SalesDocumentCostsFix(SalesDocument salesDocument,
                                 DepartmentEntity department,
                                 BigDecimal foodCost) {
        super(salesDocument, department);
        if (foodCost.signum() < 0) {
            throw DisplayableException.error(RestoServerErrors.SalesDocument_foodcost_must_be_not_negative);
        }
        this.foodCost = foodCost;
    }

    @Override
    protected void validateDocument() {
        super.validateDocument();
        // Only the corrected assembly chart items are rewritten here, so a document that is not
        // marked corrected is refused.
        if (!getSalesDocument().isCorrected()) {
            throw DisplayableException.error(RestoServerErrors.SalesDocument_cant_be_corrected);
        }
        // removeShortage writes into getItems().get(0), so this check is what makes that index
        // valid.
        if (getSalesDocument().getItems().isEmpty()) {
            throw DisplayableException.error(RestoServerErrors.SalesDocument_must_be_not_empty);
        }
        Set<Store> itemStores = Sets.newHashSet();
        for (SalesDocumentItem item : getSalesDocument().getItems()) {
            itemStores.add(item.getStore());
        }
        // removeShortage only adds pairs whose store equals the first item's store, so requiring
        // one shared store lets that item stand for the whole document.
        if (itemStores.size() != 1) {
            throw DisplayableException.error(RestoServerErrors.SalesDocument_all_item_stores_had_to_be_equal);
        }
    }

    /**
     * Пересчитывает списание по рецептуре в соответствии с заданной пищевой себестоимостью,
     * заданная пищевая себестоимость указывается в долях от общей стоимости блюд(использует итоговые суммы после скидок всех позиций)
     */
    public void adjustDocumentCost() {
        BigDecimal cost = getTotalDocumentCost();
        BigDecimal targetCost = calculateTargetCost();
        BigDecimal difference = cost.subtract(targetCost);
        // The zero checks run before the difference test. With foodCost 0 the difference is
        // positive, yet everything is cleared rather than trimmed. Example: cost 400 and target
        // 300 give difference 100, so removeExcess(100); cost 200 gives -100, so
        // removeShortage(100); equal values change nothing.
        if (foodCost.signum() == 0 || cost.signum() == 0) {
            // если пищевая себестоимость или текущая стоимость равна 0, то зачищает все списания
            clearWriteoffs();
        } else if (difference.signum() > 0) {
            removeExcess(difference);
        } else if (difference.signum() < 0) {
            removeShortage(difference.negate());
        }
        // Runs in every branch, including when cost already equals the target.
        reprocessDocument(getSalesDocument());
    }

    private void clearWriteoffs() {
        for (SalesDocumentItem item : getSalesDocument().getItems()) {
            item.setCorrectedAssemblyChartItems(new HashMap<Product, BigDecimal>());
        }
    }

    private BigDecimal getTotalDocumentCost() {
        return SalesDocumentsFixer.getTotalDocumentCost(getSalesDocument());
    }

    //добавляет недостающую стоимость в списание первой позиции документа
    private void removeShortage(BigDecimal shortage) {
        // Candidates are pairs not below their minimum level. Pairs above their maximum come
        // first, then the rest by descending amount left, so stock is taken from where most
        // remains.
        Map<StoreProductPair, BigDecimal> costs = getCostsBeforeDocument();
        List<StoreProductPair> sortedProducts = getProductsSortedByAmountsLeft(true);
        AmountMap<StoreProductPair, BigDecimal> amounts = getAvailableAmountsForShortagesRemove();
        BigDecimal currentShortage = shortage;
        SalesDocumentItem item = getSalesDocument().getItems().get(0);
        // The first item may have no chart yet; an empty map is set so that put below has
        // somewhere to write.
        if (item.getCorrectedAssemblyChartItems() == null) {
            item.setCorrectedAssemblyChartItems(new HashMap<Product, BigDecimal>());
        }
        for (StoreProductPair key : sortedProducts) {
            // A pair is used only if it has stock above its reserve, belongs to the item's store
            // and has a positive cost. The shortage check sits inside, so the loop ends at the
            // first eligible pair after the shortage is covered.
            if (amounts.contains(key) && amounts.getAmount(key).signum() > 0 && item.getStore().equals(key.getStore()) &&
                    costs.containsKey(key) && costs.get(key).signum() > 0) {
                if (currentShortage.signum() <= 0) {
                    return;
                }
                BigDecimal currentItemAmount = DecimalUtils.guardNulls(item.getCorrectedAssemblyChartItems().get(key.getProduct()));
                BigDecimal available = amounts.getAmount(key);
                BigDecimal cost = costs.get(key);
                // Example: shortage 100, cost 40, available 1.5 gives min(2.5, 1.5) = 1.5, which
                // adds 60 of cost and leaves 40 for the next pair.
                BigDecimal amount = calculateAmount(currentShortage, available, cost);
                item.getCorrectedAssemblyChartItems().put(key.getProduct(), currentItemAmount.add(amount));
                currentShortage = currentShortage.subtract(DecimalUtils.MATH_MONEY_STRATEGY.multiply(amount, cost));
            }
        }
    }

    //уменьшает списание позиций на величину излишка стоимости
    private void removeExcess(BigDecimal excess) {
        Map<StoreProductPair, BigDecimal> costs = getCostsBeforeDocument();
        // Pairs above their maximum level are filtered out, and the rest are ordered by ascending
        // amount left. Write-offs are therefore returned first where stock is lowest.
        List<StoreProductPair> sortedProducts = getProductsSortedByAmountsLeft(false);
        AmountMap<StoreProductPair, BigDecimal> maxAmounts = getMaxAmountsForExcessRemove();
        Multimap<StoreProductPair, SalesDocumentItem> items = getItemsByStoreProductPair();
        BigDecimal currentExcess = excess;
        for (StoreProductPair key : sortedProducts) {
            // Skips pairs that no item writes off and pairs with no positive price, since dividing
            // by the cost needs a positive value.
            if (!items.containsKey(key) || (!costs.containsKey(key)) || costs.get(key).signum() <= 0) {
                continue;
            }
            // maxAmounts holds the room left below the maximum balance. Lowering a write-off
            // raises the balance, so a pair with no room is skipped. Pairs without a maximum are
            // absent and remain uncapped.
            if (maxAmounts.contains(key) && maxAmounts.getAmount(key).signum() <= 0) {
                continue;
            }
            for (SalesDocumentItem item : items.get(key)) {
                if (currentExcess.signum() <= 0) {
                    return;
                }
                BigDecimal writtenOff = item.getCorrectedAssemblyChartItems().get(key.getProduct());
                BigDecimal available = writtenOff;
                // The reduction per item is capped by both the item's own write-off and the
                // remaining room. Example: written off 5 and room 3 give available 3.
                if (maxAmounts.contains(key) && maxAmounts.getAmount(key).compareTo(available) < 0) {
                    available = maxAmounts.getAmount(key);
                }
                available = SalesDocumentsFixer.roundDownAmount(available);
                if (available.signum() <= 0) {
                    continue;
                }
                BigDecimal cost = costs.get(key);
                BigDecimal amount = calculateAmount(currentExcess, available, cost);
                item.getCorrectedAssemblyChartItems().put(key.getProduct(), writtenOff.subtract(amount));
                currentExcess = currentExcess.subtract(DecimalUtils.MATH_MONEY_STRATEGY.multiply(amount, cost));
                // The used room is consumed, so later items of the same pair cannot push the
                // balance past the maximum.
                if (maxAmounts.contains(key)) {
                    maxAmounts.subtract(key, amount);
                }
            }
        }
    }

    /**
     * Takes the quantity that would cover targetSum at this cost, but never more than the
     * rounded-down available amount. Example: target 50, cost 20, available 1.7 gives min(2.5,
     * 1.7).
     */
    private static BigDecimal calculateAmount(BigDecimal targetSum, BigDecimal availableAmount, BigDecimal cost) {
        BigDecimal requiredAmount = DecimalUtils.MATH_AMOUNT_STRATEGY.divide(targetSum, cost);
        return Collections.min(Lists.newArrayList(requiredAmount, SalesDocumentsFixer.roundDownAmount(availableAmount)));

    }

    /**
     * Maps each store/product pair to every item whose corrected chart contains the product. Items
     * with a null chart contribute nothing.
     */
    private Multimap<StoreProductPair, SalesDocumentItem> getItemsByStoreProductPair() {
        Multimap<StoreProductPair, SalesDocumentItem> result = HashMultimap.create();
        for (SalesDocumentItem item : getSalesDocument().getItems()) {
            Map<Product, BigDecimal> chart = item.getCorrectedAssemblyChartItems();
            if (chart == null) {
                continue;
            }
            for (Product product : chart.keySet()) {
                result.put(new StoreProductPair(item.getStore(), product), item);
            }
        }
        return result;
    }

    private Map<StoreProductPair, BigDecimal> getCostsBeforeDocument() {
        Map<StoreProductPair, PriceTableItem> costs = PriceTable.getInstance().getAllByDate(getSalesDocument().getDateIncoming());
        // Maps.transformValues returns a lazy view, so each get re-reads the price table item's
        // cost instead of using a copied map.
        return Maps.transformValues(costs, from -> from.getValue().getCost());
    }

    private List<StoreProductPair> getProductsSortedByAmountsLeft(boolean forShortageRemove) {
        Map<StoreProductPair, BigDecimal> amountsAfterDocument = getAmountsAfterDocument().getAmounts();
        List<StoreProductPair> result = Lists.newArrayList(amountsAfterDocument.keySet());
        result = Functions.filter(result,
                pair -> (forShortageRemove && !isLessThanMin(pair, amountsAfterDocument)) ||
                        (!forShortageRemove && !isMoreThanMax(pair, amountsAfterDocument)));
        // When exactly one side is above its maximum, that pair sorts after the other; otherwise
        // the amounts left decide. The shortage path negates the result and so reverses both
        // rules.
        result.sort((o1, o2) -> {
            int compareResult;
            if (isMoreThanMax(o1, amountsAfterDocument) && !isMoreThanMax(o2, amountsAfterDocument)) {
                compareResult = 1;
            } else if (!isMoreThanMax(o1, amountsAfterDocument) && isMoreThanMax(o2, amountsAfterDocument)) {
                compareResult = -1;
            } else {
                compareResult = amountsAfterDocument.get(o1).compareTo(amountsAfterDocument.get(o2));
            }
            return forShortageRemove ? -compareResult : compareResult;
        });
        return result;
    }

    private static boolean isMoreThanMax(StoreProductPair key, Map<StoreProductPair, BigDecimal> amounts) {
        BigDecimal maxAmount = key.getProduct().getMaximumStoreBalanceLevelForStore(key.getStore());
        BigDecimal amount = amounts.get(key);
        // False when no maximum is set or the pair has no amount, so such pairs never count as
        // above maximum.
        return maxAmount != null && amount != null && amount.compareTo(maxAmount) > 0;
    }

    private static boolean isLessThanMin(StoreProductPair key, Map<StoreProductPair, BigDecimal> amounts) {
        BigDecimal minAmount = key.getProduct().getMinimalStoreBalanceLevelForStore(key.getStore());
        BigDecimal amount = amounts.get(key);
        // Same rule for the minimum level: a missing level or amount means not below minimum.
        return minAmount != null && amount != null && amount.compareTo(minAmount) < 0;
    }

    /**
     * Рассчитать целевую стоимость
     */
    private BigDecimal calculateTargetCost() {
        BigDecimal totalSum = BigDecimal.ZERO;
        for (SalesDocumentItem item : getSalesDocument().getItems()) {
            totalSum = totalSum.add(item.getSumAfterDiscount());
        }
        // Example: after-discount sums 600 and 400 with foodCost 0.25 give 1000 × 0.25 = 250.
        return DecimalUtils.MATH_MONEY_STRATEGY.multiply(totalSum, foodCost);
    }

    /**
     * Возвращает количество товара, которые еще остались в подразделении после проведения документа, с учетом минимального резерва
     */
    protected AmountMap<StoreProductPair, BigDecimal> getAvailableAmountsForShortagesRemove() {
        AmountMap<StoreProductPair, BigDecimal> amountsAfterDocument = getAmountsAfterDocument();
        // The minimum level of each pair is passed to subtractReservedAmounts, so removeShortage
        // only draws on stock above that reserve.
        subtractReservedAmounts(amountsAfterDocument, getMinimalStoreAmounts(amountsAfterDocument));
        return amountsAfterDocument;
    }

    /**
     * Возвращает карту с минимальными количествами
     *
     * @param amountsAfterDoc - остатки после проведения документа
     */
    private static AmountMap<StoreProductPair, BigDecimal> getMinimalStoreAmounts(
            AmountMap<StoreProductPair, BigDecimal> amountsAfterDoc) {
        AmountMap<StoreProductPair, BigDecimal> result = AmountMap.newInstance();
        // Only pairs that have an amount after the document and a minimum level set appear in the
        // result.
        for (StoreProductPair key : amountsAfterDoc.getAmounts().keySet()) {
            BigDecimal minAmount = key.getProduct().getMinimalStoreBalanceLevelForStore(key.getStore());
            if (minAmount != null) {
                result.add(key, minAmount);
            }
        }
        return result;
    }

    /**
     * Возвращает карту с максимальными количествами товара (для удаления из списания).
     * Если максимальный остаток для продукта в рамках подразделения не задан, то товар не попадет в результат.
     */
    protected AmountMap<StoreProductPair, BigDecimal> getMaxAmountsForExcessRemove() {
        AmountMap<StoreProductPair, BigDecimal> result = AmountMap.newInstance();
        Set<Store> validStores = getValidStores();
        AmountMap<StoreProductPair, BigDecimal> amountsAfterDocument = getAmountsAfterDocument();
        for (Product product : RestoServiceLocator.get(EntityManager.class).getAll(Product.class)) {
            for (Store store : validStores) {
                BigDecimal maximalBalance = product.getMaximumStoreBalanceLevelForStore(store);
                if (maximalBalance == null) {
                    continue;
                }
                StoreProductPair key = new StoreProductPair(store, product);
                if (amountsAfterDocument.contains(key)) {
                    BigDecimal amount = amountsAfterDocument.getAmount(key);
                    // Room is the maximum minus the current amount, floored at zero: maximum 10
                    // with amount 7 gives 3, and amount 12 gives 0. A pair with no amount after
                    // the document gets the full maximum.
                    result.add(key, maximalBalance.compareTo(amount) > 0 ? maximalBalance.subtract(amount) : BigDecimal.ZERO);
                } else {
                    result.add(key, maximalBalance);
                }
            }
        }
        return result;
    }

    private AmountMap<StoreProductPair, BigDecimal> getCurrentDocumentAmounts() {
        // Sums chart quantities per store/product pair, so two items writing off 2 and 3 of the
        // same product in one store give 5.
        AmountMap<StoreProductPair, BigDecimal> result = AmountMap.newInstance();
        for (SalesDocumentItem item : getSalesDocument().getItems()) {
            Map<Product, BigDecimal> chart = item.getCorrectedAssemblyChartItems();
            if (chart == null) {
                continue;
            }
            for (Map.Entry<Product, BigDecimal> entry : chart.entrySet()) {
                StoreProductPair key = new StoreProductPair(item.getStore(), entry.getKey());
                result.add(key, entry.getValue());
            }
        }
        return result;
    }
}
