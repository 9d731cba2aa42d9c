/*
 * Persistent row of a PreparedRegisterDocument: a product with its current amount, an original
 * amount, a measure unit and an optional session string. The document owns the row through its
 * document column, which is indexed. Row numbering is not stored. Before processing, validation
 * flags a negative amount.
 */
package resto.chain.production;

import java.math.BigDecimal;

import javax.persistence.Entity;
import javax.persistence.ManyToOne;

import org.hibernate.annotations.AccessType;
import org.hibernate.annotations.Type;
import org.hibernate.validator.NotNull;

import resto.back.store.MeasureUnit;
import resto.back.store.Product;
import resto.back.store.ProductDocumentItem;
import resto.db.DefaultNull;
import resto.db.Guid;
import resto.db.TableIndex;
import resto.db.TableIndexes;
import resto.db.hibernate.ComparableProperty;
import resto.db.hibernate.Property;
import resto.localization.LocalizationUtil;
import resto.localization.generated.RestoServerErrors;
import resto.utils.DecimalUtils;
import resto.validate.SimpleValidationInfo;

@Entity
@AccessType("field")
@TableIndexes({
        // Rows are looked up by their owning document, so document_id is indexed.
        @TableIndex(columnNames = "document_id")
})
public class PreparedRegisterItem extends resto.db.Entity implements ProductDocumentItem{
    @ManyToOne
    @NotNull
    private PreparedRegisterDocument document;

    @Type(type = "resto.db.hibernate.type.ReferenceEntityType")
    private Product product;
    public static final Property<Product> PRODUCT = new Property<>("product");

    private BigDecimal amount;
    public static final ComparableProperty<BigDecimal> AMOUNT = new ComparableProperty<>("amount");

    // Kept next to amount with its own unit, so a recalculated amount does not lose the entered
    // value.
    private BigDecimal amountOriginal;

    @Type(type = "resto.db.hibernate.type.ReferenceEntityType")
    private MeasureUnit amountUnit;

    // Defaults to null; it is set only through setSession.
    @DefaultNull
    private String session;

    protected PreparedRegisterItem() {
    }

    public PreparedRegisterItem(PreparedRegisterDocument document,
                                Product product,
                                BigDecimal amount,
                                BigDecimal amountOriginal,
                                MeasureUnit amountUnit) {
        // Each row gets a fresh Guid. The document reference passed here is what addItem's assert
        // compares against.
        super(Guid.next());
        this.document = document;
        this.product = product;
        this.amount = amount;
        this.amountOriginal = amountOriginal;
        this.amountUnit = amountUnit;
    }

    public PreparedRegisterDocument getDocument() {
        return document;
    }

    // Always reports 0 and setNum discards its argument, so rows have no stored position.
    @Override
    public int getNum() {
        return 0;
    }

    @Override
    public void setNum(int num) {
    }

    @org.jetbrains.annotations.NotNull
    @Override
    public Product getProduct() {
        return product;
    }

    @org.jetbrains.annotations.NotNull
    @Override
    public BigDecimal getAmount() {
        return amount;
    }

    public String getSession() { return session; }

    public void setSession(String session) { this.session = session; }

    @Override
    public void setAmount(@org.jetbrains.annotations.NotNull BigDecimal amount) {
        this.amount = amount;
    }

    public BigDecimal getAmountOriginal() {
        return  amountOriginal;
    }

    public void setAmountOriginal(BigDecimal amountOriginal) {
       this.amountOriginal = amountOriginal;
    }

    public MeasureUnit getAmountUnit() {
        return amountUnit;
    }

    public void setAmountUnit(MeasureUnit amountUnit) {
        this.amountUnit = amountUnit;
    }

    public void setProduct(Product product) {
        this.product = product;
    }

    // Adds the negative-positions error when DecimalUtils.isNotNullAndNegative holds for amount.
    // amountOriginal is not checked.
    @Override
    public void validateBeforeProcessing(@org.jetbrains.annotations.NotNull SimpleValidationInfo validationInfo) {
        if (DecimalUtils.isNotNullAndNegative(getAmount())) {
            validationInfo.error(LocalizationUtil.getMessage(RestoServerErrors.DocumentContainsNumberOfPositionsWithNegative));
        }
    }
}
