/*
 * Persistent base for one line of an external document: its position number, product and supplier
 * product references, unit, container id, four amount fields, a price and a comment. Field access
 * is used and all setters assign directly, with no change notification. NumComparator orders lines
 * by position number, and documents use it to keep their item list sorted.
 */
package resto.external;

import java.math.BigDecimal;
import java.util.Comparator;
import java.util.Objects;

import javax.persistence.MappedSuperclass;

import org.hibernate.annotations.AccessType;
import org.hibernate.annotations.Type;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.back.store.MeasureUnit;
import resto.back.store.Product;
import resto.db.DefaultNull;
import resto.db.Entity;
import resto.db.Guid;

@MappedSuperclass
@AccessType("field")
public abstract class AbstractExternalDocumentItem extends Entity {

    /**
     * Position within the document; NumComparator sorts by it and getNextItemNum derives new
     * values from it, but nothing here makes it unique.
     */
    private int num;

    @DefaultNull
    @Type(type = "resto.db.hibernate.type.ReferenceEntityType")
    @Nullable
    private Product product;

    @Type(type = "resto.db.hibernate.type.ReferenceEntityType")
    @Nullable
    private Product supplierProduct;

    @Type(type = "resto.db.hibernate.type.ReferenceEntityType")
    @Nullable
    private MeasureUnit amountUnit;

    /**
     * Stored through GuidType as a bare id, unlike the entity references above.
     */
    @Type(type = "resto.db.hibernate.type.GuidType")
    @Nullable
    private Guid containerId;

    @DefaultNull
    @Nullable
    private BigDecimal incomingAmount;

    @DefaultNull
    @Nullable
    private BigDecimal amount;

    @DefaultNull
    @Nullable
    private BigDecimal actualAmount;

    @DefaultNull
    @Nullable
    private BigDecimal amountInPrimaryUnit;


    @DefaultNull
    @Nullable
    private BigDecimal price;

    @DefaultNull
    @Type(type = "text")
    @Nullable
    private String comment;

    protected AbstractExternalDocumentItem() {
    }

    /**
     * Sets only id, num and product; all amounts, price, unit and comment start null.
     */
    protected AbstractExternalDocumentItem(final Guid id, int num, @Nullable final Product product) {
        super(id);
        this.num = num;
        this.product = product;
    }

    public int getNum() {
        return num;
    }

    public void setNum(final int num) {
        this.num = num;
    }

    @Nullable
    public Product getProduct() {
        return product;
    }

    public void setProduct(@Nullable final Product product) {
        this.product = product;
    }

    @Nullable
    public Product getSupplierProduct() {
        return supplierProduct;
    }

    public void setSupplierProduct(@Nullable final Product supplierProduct) {
        this.supplierProduct = supplierProduct;
    }

    @Nullable
    public MeasureUnit getAmountUnit() {
        return amountUnit;
    }

    public void setAmountUnit(@Nullable final MeasureUnit amountUnit) {
        this.amountUnit = amountUnit;
    }

    @Nullable
    public Guid getContainerId() {
        return containerId;
    }

    public void setContainerId(@Nullable final Guid containerId) {
        this.containerId = containerId;
    }

    @Nullable
    public BigDecimal getIncomingAmount() {
        return incomingAmount;
    }

    public void setIncomingAmount(@Nullable BigDecimal incomingAmount) {
        this.incomingAmount = incomingAmount;
    }

    @Nullable
    public BigDecimal getAmount() {
        return amount;
    }

    public void setAmount(@Nullable BigDecimal amount) {
        this.amount = amount;
    }

    /**
     * Returns actualAmount when set, otherwise amount; e.g. actualAmount null and amount 3 gives
     * 3, and both null throws NullPointerException.
     */
    @NotNull
    public BigDecimal getActualAmountOrAmount() {
        return actualAmount == null ? Objects.requireNonNull(amount) : actualAmount;
    }

    @Nullable
    public BigDecimal getActualAmount() {
        return actualAmount;
    }

    public void setActualAmount(@Nullable BigDecimal actualAmount) {
        this.actualAmount = actualAmount;
    }

    @Nullable
    public BigDecimal getAmountInPrimaryUnit() {
        return amountInPrimaryUnit;
    }

    public void setAmountInPrimaryUnit(@Nullable BigDecimal amountInPrimaryUnit) {
        this.amountInPrimaryUnit = amountInPrimaryUnit;
    }

    @Nullable
    public BigDecimal getPrice() {
        return price;
    }

    public void setPrice(@Nullable final BigDecimal price) {
        this.price = price;
    }

    @Nullable
    public String getComment() {
        return comment;
    }

    public void setComment(@Nullable final String comment) {
        this.comment = comment;
    }

    /**
     * Ascending by num; Integer.compare avoids the overflow that subtracting the two ints could
     * cause, and equal nums compare as 0.
     */
    public static class NumComparator implements Comparator<AbstractExternalDocumentItem> {
        @Override
        public int compare(final AbstractExternalDocumentItem di1, final AbstractExternalDocumentItem di2) {
            return Integer.compare(di1.getNum(), di2.getNum());
        }
    }

}
