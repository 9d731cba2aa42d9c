package resto.back.store;

import java.math.BigDecimal;
import java.util.Map;

import org.jetbrains.annotations.Nullable;

import resto.db.DataClass;

/**
 * Интерфейс позиции в AssemblyWriteoffDocument, которая может хранить откорректированный состав техкарты
 * (correctedAssemblyChartItems).
 */
@DataClass
public interface AssemblyWriteoffItem extends ProductSizeDocumentItem {

    /**
     * Null means the composition was not corrected; validateDocument treats any non-null map, even
     * an empty one, as corrected.
     */
    @Nullable
    Map<Product, BigDecimal> getCorrectedAssemblyChartItems();

    void setCorrectedAssemblyChartItems(@Nullable Map<Product, BigDecimal> correctedAssemblyChartItems);
}
