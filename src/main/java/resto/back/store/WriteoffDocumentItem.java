/*
 * Maps one line of a write-off document, holding a required back reference to that document whose
 * column is indexed; the document's item list is mapped by this reference.
 */
package resto.back.store;

import java.math.BigDecimal;

import javax.persistence.Entity;
import javax.persistence.ManyToOne;

import org.hibernate.annotations.AccessType;
import org.hibernate.validator.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.db.Guid;
import resto.db.TableIndex;
import resto.db.TableIndexes;

/**
 * Продукт, имеющий отношение к документу списания.
 */
@Entity
@AccessType("field")
@TableIndexes(@TableIndex(columnNames = "writeoffDocument_id"))
public class WriteoffDocumentItem extends AbstractProductsWriteoffDocumentItem {

    /**
     * Owning side of the document–item relation; its writeoffDocument_id column carries the table
     * index.
     */
    @ManyToOne
    @NotNull
    private WriteoffDocument writeoffDocument;

    protected WriteoffDocumentItem() {
    }

    public WriteoffDocumentItem(WriteoffDocument writeoffDocument, int num,
                                @org.jetbrains.annotations.NotNull Product product,
                                @Nullable ProductSize productSize,
                                @org.jetbrains.annotations.NotNull BigDecimal amountFactor,
                                @org.jetbrains.annotations.NotNull BigDecimal amount,
                                @Nullable MeasureUnit amountUnit, @Nullable Guid containerId) {
        super(num, product, productSize, amountFactor, amount, amountUnit, containerId);
        // The constructor does not add the item to the document's list; the caller must add it,
        // and addItem checks this reference first.
        this.writeoffDocument = writeoffDocument;
    }

    @Override
    public WriteoffDocument getDocument() {
        // This is the value WriteoffDocument.addItem compares against itself.
        return writeoffDocument;
    }
}
