/*
 * Holds the figures for the classic cash flow report. The constructor regroups flat sums keyed by
 * (category, account) into one map of account sums per category. Sums whose category is null go to
 * separate per-account maps. While grouping, every ancestor of a category that appears also gets
 * an entry, empty if it has no sums of its own, so the report can show the full category tree.
 * Start and end balances are stored as given.
 */
package resto.back.accounting;

import com.google.common.collect.Maps;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;

import org.hibernate.validator.NotNull;

import resto.db.DataClass;
import resto.utils.Pair;

/**
 * DTO представляющий собой данные, необходимые для построения классического отчёта о движении средств.
 */
@DataClass
public class CashFlowReportDTO {
    @NotNull
    @org.jetbrains.annotations.NotNull
    private final Map<CashFlowCategory, Map<Account, BigDecimal>> positiveSums;
    @NotNull
    @org.jetbrains.annotations.NotNull
    private final Map<CashFlowCategory, Map<Account, BigDecimal>> negativeSums;
    @NotNull
    @org.jetbrains.annotations.NotNull
    private final Map<Account, BigDecimal> positiveSumsWithoutCategory;
    @NotNull
    @org.jetbrains.annotations.NotNull
    private final Map<Account, BigDecimal> negativeSumsWithoutCategory;
    @NotNull
    @org.jetbrains.annotations.NotNull
    private final Map<Account, BigDecimal> startBalances;
    @NotNull
    @org.jetbrains.annotations.NotNull
    private final Map<Account, BigDecimal> endBalances;

    /**
     * Leaves every map null; it exists only for framework instantiation, and its objects break the
     * not-null contract of the getters.
     */
    public CashFlowReportDTO() {
        positiveSums = null;
        negativeSums = null;
        positiveSumsWithoutCategory = null;
        negativeSumsWithoutCategory = null;
        startBalances = null;
        endBalances = null;
    }

    public CashFlowReportDTO(
            @org.jetbrains.annotations.NotNull Map<Pair<CashFlowCategory, Account>, BigDecimal> positiveSums,
            @org.jetbrains.annotations.NotNull Map<Pair<CashFlowCategory, Account>, BigDecimal> negativeSums,
            @org.jetbrains.annotations.NotNull Map<Account, BigDecimal> startBalances,
            @org.jetbrains.annotations.NotNull Map<Account, BigDecimal> endBalances) {
        // Fresh maps are created here so fillMap can add keys to them; the source maps are only
        // read.
        this.positiveSums = Maps.newHashMap();
        this.negativeSums = Maps.newHashMap();
        positiveSumsWithoutCategory = Maps.newHashMap();
        negativeSumsWithoutCategory = Maps.newHashMap();

        fillMap(this.positiveSums, positiveSumsWithoutCategory, positiveSums);
        fillMap(this.negativeSums, negativeSumsWithoutCategory, negativeSums);

        // Stored by reference: later changes to the caller's balance maps are visible through the
        // getters.
        this.startBalances = startBalances;
        this.endBalances = endBalances;
    }

    private static void fillMap(
            @org.jetbrains.annotations.NotNull Map<CashFlowCategory, Map<Account, BigDecimal>> mapToFill,
            @org.jetbrains.annotations.NotNull Map<Account, BigDecimal> mapToFillIfNoCategory,
            @org.jetbrains.annotations.NotNull Map<Pair<CashFlowCategory, Account>, BigDecimal> sourceMap) {
        for (Map.Entry<Pair<CashFlowCategory, Account>, BigDecimal> entry : sourceMap.entrySet()) {
            CashFlowCategory category = entry.getKey().getFirst();
            // The no-category map is always non-null here because the constructor creates it, so
            // the null branch below runs only for a real category and getParentCategory cannot hit
            // a null category.
            Map<Account, BigDecimal> accountSumsMap = category != null ? mapToFill.get(category) : mapToFillIfNoCategory;
            if (accountSumsMap == null) {
                accountSumsMap = Maps.newHashMap();
                mapToFill.put(category, accountSumsMap);
                CashFlowCategory parentCategory = category.getParentCategory();
                // The climb stops at the first ancestor already present, because whenever a
                // category is added its whole ancestor chain is added too. Example: C with parent
                // B and grandparent A yields C -> {acc1: 10}, B -> {} and A -> {}. A later (B,
                // acc2) entry then finds B's existing empty map and fills it.
                while (parentCategory != null && !mapToFill.containsKey(parentCategory)) {
                    mapToFill.put(parentCategory, new HashMap<>());
                    parentCategory = parentCategory.getParentCategory();
                }
            }
            // Pair keys are unique in the source, so each (category, account) sum lands in exactly
            // one slot and nothing is overwritten.
            accountSumsMap.put(entry.getKey().getSecond(), entry.getValue());
        }
    }

    @org.jetbrains.annotations.NotNull
    public Map<CashFlowCategory, Map<Account, BigDecimal>> getPositiveSums() {
        return positiveSums;
    }

    @org.jetbrains.annotations.NotNull
    public Map<CashFlowCategory, Map<Account, BigDecimal>> getNegativeSums() {
        return negativeSums;
    }

    @org.jetbrains.annotations.NotNull
    public Map<Account, BigDecimal> getStartBalances() {
        return startBalances;
    }

    @org.jetbrains.annotations.NotNull
    public Map<Account, BigDecimal> getEndBalances() {
        return endBalances;
    }

}
