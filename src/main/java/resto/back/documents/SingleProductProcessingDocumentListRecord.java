/*
 * A list row for documents that process one product. It adds five weight figures and a summary
 * builder to the shared editable-document row. Every weight starts at zero, and each setter passes
 * its argument through DecimalUtils.guardNulls before storing it. The class computes none of the
 * weights itself; they are set by whoever builds the row.
 */
package resto.back.documents;

import java.math.BigDecimal;
import java.util.List;

import org.jetbrains.annotations.NotNull;

import resto.back.store.Product;
import resto.back.store.ProductDocumentItem;
import resto.db.DataClass;
import resto.utils.DecimalUtils;

/**
 * Запись списка документов переработки одного продукта (акты переработки, разбора): веса на входе и выходе.
 */
@DataClass
public class SingleProductProcessingDocumentListRecord extends EditableDocumentListRecord {
    /**
     * The weights start at zero rather than null, so a new row reports 0 for any weight that has
     * not been set.
     */
    @NotNull
    private BigDecimal weightIn = BigDecimal.ZERO;
    @NotNull
    private BigDecimal weightOut = BigDecimal.ZERO;
    @NotNull
    private BigDecimal weightDifference = BigDecimal.ZERO;
    @NotNull
    private BigDecimal averageWeight = BigDecimal.ZERO;
    @NotNull
    private BigDecimal deviationWeight = BigDecimal.ZERO;

    public SingleProductProcessingDocumentListRecord() {
    }

    /**
     * Сводка вида «продукт -> ингредиент1, ингредиент2».
     */
    public void setDocumentSummaryFromItemsAndProduct(@NotNull Product product, List<? extends ProductDocumentItem> items,
                                                      @NotNull String delimiter) {
        // Joins the product name, the delimiter and the items summary with single spaces. For
        // product "Beef", delimiter "->" and an items summary of "Steak", the result is "Beef ->
        // Steak".
        setDocumentSummary(product.getName() + " " + delimiter + " " + getItemsSummary(items));
    }

    @NotNull
    public BigDecimal getWeightIn() {
        return weightIn;
    }

    public void setWeightIn(BigDecimal weightIn) {
        this.weightIn = DecimalUtils.guardNulls(weightIn);
    }

    @NotNull
    public BigDecimal getWeightOut() {
        return weightOut;
    }

    public void setWeightOut(BigDecimal weightOut) {
        this.weightOut = DecimalUtils.guardNulls(weightOut);
    }

    @NotNull
    public BigDecimal getWeightDifference() {
        return weightDifference;
    }

    public void setWeightDifference(BigDecimal weightDifference) {
        this.weightDifference = DecimalUtils.guardNulls(weightDifference);
    }

    @NotNull
    public BigDecimal getAverageWeight() {
        return averageWeight;
    }

    public void setAverageWeight(BigDecimal averageWeight) {
        this.averageWeight = DecimalUtils.guardNulls(averageWeight);
    }

    @NotNull
    public BigDecimal getDeviationWeight() {
        return deviationWeight;
    }

    public void setDeviationWeight(BigDecimal deviationWeight) {
        this.deviationWeight = DecimalUtils.guardNulls(deviationWeight);
    }
}
