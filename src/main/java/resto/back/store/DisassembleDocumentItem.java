/*
 * Holds one line of a disassembly document: a product obtained from the main product, its amount
 * and the percent of the main product's amount it takes. Each item is tied to one
 * DisassembleDocument through a many-to-one link on the indexed document_id column. The amount
 * unit starts as the product's main unit and can be replaced later.
 */
package resto.back.store;

import java.math.BigDecimal;

import javax.persistence.Entity;
import javax.persistence.ManyToOne;

import org.hibernate.annotations.AccessType;
import org.hibernate.annotations.Type;
import org.hibernate.validator.NotNull;

import resto.db.TableIndex;
import resto.db.TableIndexes;

/**
 * Позиция акта разбора: ингредиент, получаемый из основного продукта, и его доля (в процентах)
 * в количестве основного продукта.
 */
@Entity
@AccessType("field")
@TableIndexes(@TableIndex(columnNames = "document_id"))
public class DisassembleDocumentItem extends AbstractProductDocumentItem implements ProductWithUnitDocumentItem {

    /** Сумма долей всех позиций документа должна быть равна 100% */
    public static final BigDecimal TOTAL_REQUIRED_MAIN_PRODUCT_AMOUNT_PERCENT = BigDecimal.valueOf(100);

    /**
     * Owning document; lookups of items by document go through the document_id column indexed at
     * class level.
     */
    @ManyToOne
    @NotNull
    @org.jetbrains.annotations.NotNull
    private DisassembleDocument document;

    /** Доля основного продукта, приходящаяся на позицию, % */
    @NotNull
    @org.jetbrains.annotations.NotNull
    private BigDecimal mainProductAmountPercent;

    /**
     * Stored through a custom Hibernate type and, unlike the other fields, carries no non-null
     * constraint.
     */
    @Type(type = "resto.db.hibernate.type.ReferenceEntityType")
    private MeasureUnit amountUnit;

    /**
     * No-argument form for loading; it nulls fields that the annotations declare non-null, so such
     * an instance is only valid once loading fills them.
     */
    protected DisassembleDocumentItem() {
        document = null;
        mainProductAmountPercent = null;
    }

    public DisassembleDocumentItem(@org.jetbrains.annotations.NotNull DisassembleDocument document,
                                   int num,
                                   @org.jetbrains.annotations.NotNull Product product,
                                   @org.jetbrains.annotations.NotNull BigDecimal amount,
                                   @org.jetbrains.annotations.NotNull BigDecimal mainProductAmountPercent) {
        super(num, product, amount);
        this.document = document;
        this.mainProductAmountPercent = mainProductAmountPercent;
        // The amount is first read in the product's main unit; setAmountUnit later replaces only
        // the unit and leaves the amount as it is.
        amountUnit = product.getMainUnit();
    }

    @org.jetbrains.annotations.NotNull
    public DisassembleDocument getDocument() {
        return document;
    }

    @org.jetbrains.annotations.NotNull
    public BigDecimal getMainProductAmountPercent() {
        return mainProductAmountPercent;
    }

    /**
     * Example: with two items at 60 and 40 the document totals 100; setting one to 50 changes only
     * this item, so restoring the 100 total is up to the caller.
     */
    public void setMainProductAmountPercent(@org.jetbrains.annotations.NotNull BigDecimal mainProductAmountPercent) {
        this.mainProductAmountPercent = mainProductAmountPercent;
    }

    @Override
    public MeasureUnit getAmountUnit() {
        return amountUnit;
    }

    @Override
    public void setAmountUnit(MeasureUnit amountUnit) {
        this.amountUnit = amountUnit;
    }
}
