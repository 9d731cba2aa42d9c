/*
 * One ingredient line of a TransformationDocument: a product with an optional size, an amount, an
 * amount factor and a source unit, linked back to the document that lists it. This class holds the
 * owning side of that relation. The getters for the document and the amount factor throw
 * IllegalStateException while those fields are null, which is their state after the no-arg
 * constructor until persistence fills them.
 */
package resto.back.store;

import java.math.BigDecimal;
import java.util.Map;

import javax.persistence.Entity;
import javax.persistence.ManyToOne;

import org.hibernate.annotations.AccessType;
import org.hibernate.annotations.Type;
import org.hibernate.validator.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.db.Guid;
import resto.db.TableIndex;
import resto.db.TableIndexes;

/**
 * Элемент приходно-расходного документа, расчитываемого по одному продукту.
 * 
 */
@Entity
@AccessType("field")
@TableIndexes({
        // Indexes the column that the document's eager items collection is loaded by.
        @TableIndex(
                columnNames = "document_id"
        )
})
public class TransformationDocumentItem extends AbstractProductDocumentItem implements ProductWithUnitDocumentItem, AssemblyWriteoffItem {

    // The owning side of the document's items collection. It must be set for the link to be
    // stored.
    @ManyToOne
    @NotNull
    @org.jetbrains.annotations.NotNull
    private TransformationDocument document;

    @Type(type="resto.db.hibernate.type.ReferenceEntityType")
    @Nullable
    private ProductSize productSize;

    @NotNull
    @org.jetbrains.annotations.NotNull
    private BigDecimal amountFactor;

    /**
     * Идентификатор исходного контейнера
     */
    @Type(type = "resto.db.hibernate.type.GuidType")
    private Guid containerFromId;

    @Type(type="resto.db.hibernate.type.ReferenceEntityType")
    private MeasureUnit amountUnitFrom;

    @Type(type="resto.db.hibernate.type.ReferenceEntityType")
    private  Product productTo;

    @Type(type = "resto.db.hibernate.type.GuidType")
    private Guid containerToId;

    // Used for persistence loading. Because both fields are null, getDocument and getAmountFactor
    // throw until they are filled.
    protected TransformationDocumentItem() {
        document = null;
        amountFactor = null;
    }

    public TransformationDocumentItem(
            @org.jetbrains.annotations.NotNull TransformationDocument document,
            int num,
            @org.jetbrains.annotations.NotNull Product product,
            @Nullable ProductSize productSize,
            @org.jetbrains.annotations.NotNull BigDecimal amountFactor,
            @org.jetbrains.annotations.NotNull BigDecimal amount) {
        super(num, product, amount);
        //TODO Проверять что productSize согласуется с продуктом
        this.document = document;
        this.productSize = productSize;
        this.amountFactor = amountFactor;
        // The unit defaults to the product's main unit, matching the way the document sets its own
        // amount unit.
        amountUnitFrom = product.getMainUnit();
    }

    @org.jetbrains.annotations.NotNull
    public TransformationDocument getDocument() {
        final TransformationDocument d = document;
        if (d == null) {
            throw new IllegalStateException();
        } else {
            return d;
        }
    }

    public void setDocument(@org.jetbrains.annotations.NotNull TransformationDocument document) {
        this.document = document;
    }

    @Nullable
    @Override
    public ProductSize getProductSize() {
        return productSize;
    }

    @Override
    public void setProductSize(@Nullable ProductSize productSize) {
        this.productSize = productSize;
    }

    @org.jetbrains.annotations.NotNull
    @Override
    public BigDecimal getAmountFactor() {
        final BigDecimal f = amountFactor;
        if (f == null) {
            throw new IllegalStateException();
        } else {
            return f;
        }
    }

    @Override
    public void setAmountFactor(@org.jetbrains.annotations.NotNull BigDecimal amountFactor) {
        this.amountFactor = amountFactor;
    }

    public Guid getContainerFromId() {
        return containerFromId;
    }

    public void setContainerFromId(Guid containerFromId) {
        this.containerFromId = containerFromId;
    }

    // Backed by amountUnitFrom, so the interface's amount unit is the source-side unit.
    @Override
    public MeasureUnit getAmountUnit() {
        return amountUnitFrom;
    }

    @Override
    public void setAmountUnit(MeasureUnit amountUnit) {
            amountUnitFrom = amountUnit;
    }

    // Corrected assembly-chart items are not kept: the getter always returns null and the setter
    // always throws.
    @Override
    @Nullable
    public Map<Product, BigDecimal> getCorrectedAssemblyChartItems() {
        return null;
    }

    @Override
    public void setCorrectedAssemblyChartItems(@Nullable Map<Product, BigDecimal> correctedAssemblyChartItems) {
        throw new UnsupportedOperationException();
    }
}
