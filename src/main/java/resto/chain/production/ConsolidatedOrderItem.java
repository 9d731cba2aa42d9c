package resto.chain.production;

import java.math.BigDecimal;

import javax.persistence.Entity;
import javax.persistence.ManyToOne;

import org.hibernate.annotations.AccessType;
import org.hibernate.validator.NotNull;

import resto.back.store.AbstractProductWithUnitDocumentItem;
import resto.back.store.MeasureUnit;
import resto.back.store.Product;
import resto.db.Guid;
import resto.db.TableIndex;
import resto.db.TableIndexes;

/**
 * Позиция "Сводного заказа"
 */
@Entity
@AccessType("field")
@TableIndexes(
    @TableIndex(columnNames = "document_id")
)
public class ConsolidatedOrderItem extends AbstractProductWithUnitDocumentItem {

    /**
     * Owning side of the document items relation; the document maps its list by this field and the
     * table is indexed on document_id.
     */
    @ManyToOne
    private @NotNull ConsolidatedOrderDocument document;

    /**
     * Конструктор по умолчанию для Hibernate
     */
    protected ConsolidatedOrderItem() {
    }

    /**
     * Конструктор
     * @param document документ "Сводный заказ"
     * @param num порядковый номер
     * @param product продукт
     * @param amount количество в единицах прихода-расхода продукта
     */
    public ConsolidatedOrderItem(ConsolidatedOrderDocument document, int num, Product product,
                          BigDecimal amount, MeasureUnit amountUnit) {
        // Delegates with a null container id, for rows without a container.
        this(document, num, product, amount, amountUnit, null);
    }

    /**
     * Конструктор
     * @param document документ "Сводный заказ"
     * @param num порядковый номер
     * @param product продукт
     * @param amount количество в единицах прихода-расхода продукта
     * @param amountUnit единица измерения количества
     * @param containerId идентификатор фасовки
     */
    public ConsolidatedOrderItem(ConsolidatedOrderDocument document, int num, Product product,
                          BigDecimal amount, MeasureUnit amountUnit, Guid containerId) {
        // The document link is set after the super constructor; the item must then be added to the
        // same document through addItem, which asserts this link.
        super(num, product, amount, amountUnit, containerId);
        this.document = document;
    }

    /**
     * Получить документ, к которому принадлежит строка
     * @return документ, к которому принадлежит строка
     */
    public ConsolidatedOrderDocument getDocument() {
        return document;
    }
}
