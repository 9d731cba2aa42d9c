/*
 * One line of a production document: it passes number, product, size, amount factor, amount and
 * container id to the shared write-off item base, and keeps a reference to the owning document.
 */
package resto.back.store;

import java.math.BigDecimal;

import javax.persistence.Entity;
import javax.persistence.ManyToOne;

import org.hibernate.annotations.AccessType;
import org.hibernate.validator.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.db.Guid;
import resto.db.ObsoleteFields;

@Entity
@AccessType("field")
@ObsoleteFields({"date"})
public class ProductionDocumentItem extends AbstractProductsWriteoffDocumentItem {
    // This is the owning side of ProductionDocument's item list, so this reference determines
    // which document the row belongs to.
    @ManyToOne
    @NotNull
    private ProductionDocument document;

    protected ProductionDocumentItem() {
    }

    /**
     * Создает позицию документа.
     */
    public ProductionDocumentItem(ProductionDocument document,
                                    int num,
                                    @org.jetbrains.annotations.NotNull Product product,
                                    @Nullable ProductSize productSize,
                                    @org.jetbrains.annotations.NotNull BigDecimal amountFactor,
                                    @org.jetbrains.annotations.NotNull BigDecimal amount,
                                    @Nullable Guid containerId) {
        // The unit is not a parameter; it is always the product's main unit, so product must be
        // non-null here.
        super(num, product, productSize, amountFactor, amount, product.getMainUnit(), containerId);
        // The constructor does not add the item to the document's list; the caller must also pass
        // it to ProductionDocument.addItem(item).
        this.document = document;
    }

    @Override
    public ProductionDocument getDocument() {
        return document;
    }
}
