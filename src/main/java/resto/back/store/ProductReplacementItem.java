/*
 * One line of a ProductReplacementDocument: number, product and amount come from
 * AbstractProductDocumentItem, plus a reference to the owning document, which is the side that
 * holds the document's items relation.
 */
package resto.back.store;

import java.math.BigDecimal;

import javax.persistence.Entity;
import javax.persistence.ManyToOne;

import org.hibernate.annotations.AccessType;

import resto.db.DataClassEntityField;

@DataClassEntityField
@Entity
@AccessType("field")
public class ProductReplacementItem extends AbstractProductDocumentItem {
    @ManyToOne
    private ProductReplacementDocument document;

    protected ProductReplacementItem() { }

    public ProductReplacementItem(ProductReplacementDocument document, int num, Product product, BigDecimal amount) {
        super(num, product, amount);
        this.document = document;
    }

    public ProductReplacementDocument getDocument() {
        return document;
    }
}
