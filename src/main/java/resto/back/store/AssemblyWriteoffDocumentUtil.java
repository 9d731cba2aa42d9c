/*
 * Static helpers for documents that write off products by assembly chart: posting an item through
 * an event processor, validating the document, firing the corrected event and comparing items'
 * corrected chart compositions. processWriteoffItem picks its processor from the document's
 * corrected flag. validateDocument and areCorrectedAssemblyChartsEqual both read each item's
 * corrected chart map, where null means no corrected composition was set.
 */
package resto.back.store;

import java.math.BigDecimal;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.back.documents.AbstractDocument;
import resto.back.documents.DocumentEvents;
import resto.back.documents.DocumentItem;
import resto.localization.LocalizationUtil;
import resto.localization.generated.RestoServerErrors;
import resto.utils.collect.AmountMap;
import resto.validate.ValidationInfo;

final class AssemblyWriteoffDocumentUtil {

    private AssemblyWriteoffDocumentUtil() {
    }

    public static <TItem extends AssemblyWriteoffItem> void processWriteoffItem(AssemblyWriteoffDocument<TItem> document, TItem item) {
        processWriteoffItem(document, item, false);
    }

    public static <TItem extends AssemblyWriteoffItem> void processWriteoffItem(AssemblyWriteoffDocument<TItem> document, TItem item, boolean cancel) {
        // The cancel flag reaches only the chart-based processor; the corrected processor is built
        // without it.
        AbstractWriteoffEventProcessor processor = document.isCorrected()
                ? new CorrectedWriteoffEventProcessor(document,item)
                : new AssemblyChartWriteoffEventProcessor(document,item, cancel);
        processor.process();
    }


    /**
     * Проверяет, что у неоткорректированного документа нет позиций с откорректированным составом техкарт.
     * @param document проверяемый документ
     *
     * @param info куда добавляется ошибка
     */
    public static <TItem extends AssemblyWriteoffItem> void validateDocument(@NotNull AssemblyWriteoffDocument<TItem> document, ValidationInfo info) {
        List<TItem> items = document.getItems();
        // Corrected documents may hold corrected items, so they are not checked, and a null item
        // list passes without error.
        if (!document.isCorrected() && items != null) {
            for (TItem item : items) {
                Map<Product, BigDecimal> correctedItems = item.getCorrectedAssemblyChartItems();
                if (correctedItems != null) {
                    info.error(LocalizationUtil.getMessage(RestoServerErrors.ThisDocumentIsNotUpdated), null);
                    // One error is enough for the document, so the scan stops at the first item
                    // whose corrected map is non-null, even an empty one.
                    return;
                }
            }
        }
    }

    public static <I extends DocumentItem & AssemblyWriteoffItem,
            T extends AbstractDocument<I> & AssemblyWriteoffDocument<I>>
    void fireEventIfCorrected(@Nullable AssemblyWriteoffDocument<?> oldDocument, @NotNull T newDocument) {
        // Fires only when the document becomes corrected: a new corrected document (old is null)
        // or a formerly uncorrected one; saving an already corrected document again fires nothing.
        if (newDocument.isCorrected() && (oldDocument == null || !oldDocument.isCorrected())) {
            DocumentEvents.fireDocumentCorrected(newDocument);
        }
    }

    public static boolean areCorrectedAssemblyChartsEqual(AssemblyWriteoffItem firstItem, AssemblyWriteoffItem secondItem) {
        Map<Product, BigDecimal> firstCorrAssemblyDishes = firstItem.getCorrectedAssemblyChartItems();
        Map<Product, BigDecimal> secondCorrAssemblyDishes = secondItem.getCorrectedAssemblyChartItems();
        // Both sides are copied into fresh maps so that a null map compares equal to one with no
        // entries, e.g. null against an empty map gives true.
        AmountMap<Product, BigDecimal> firstChartMap = AmountMap.newInstance();
        AmountMap<Product, BigDecimal> secondChartMap = AmountMap.newInstance();
        if (firstCorrAssemblyDishes != null)
            firstChartMap.addAll(firstCorrAssemblyDishes);
        if (secondCorrAssemblyDishes != null)
            secondChartMap.addAll(secondCorrAssemblyDishes);
        return firstChartMap.equals(secondChartMap);
    }
}
