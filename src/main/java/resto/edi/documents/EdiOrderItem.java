/*
 * Holds one line of an EDI order: the ordered product, amount, prices and sums, plus the values
 * later returned in the supplier's confirmation. Each line points back to its EdiOrderDocument and
 * carries its own status. The confirmation fields sit next to the ordered ones, so both versions
 * can be kept, and clearConfirmed drops them together and resets the status. The EDI amount unit
 * can be left null to fall back to the inherited amount unit. It can also be derived from the
 * container and the product's main unit, limited to the units in ALLOWED_EDI_SYSTEM_MEASURE_UNITS.
 */
package resto.edi.documents;

import com.google.common.collect.Sets;

import java.math.BigDecimal;
import java.util.Collections;
import java.util.Set;

import javax.persistence.Entity;
import javax.persistence.ManyToOne;

import org.hibernate.annotations.AccessType;
import org.hibernate.annotations.Type;
import org.hibernate.validator.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.back.store.AbstractProductWithUnitDocumentItem;
import resto.back.store.MeasureUnit;
import resto.back.store.MeasureUnitHelper;
import resto.back.store.Product;
import resto.back.store.SystemMeasureUnit;
import resto.db.ConstructorWithoutArgs;
import resto.db.DefaultNull;
import resto.db.Guid;

/**
 * ЭД "Заказ поставщику".
 * Строка документа
 */
@Entity
@AccessType("field")
public class EdiOrderItem extends AbstractProductWithUnitDocumentItem {

    /**
     * Единицы измерения, которые разрешено указывать для позиций в заказах для EDI
     */
    public static final Set<SystemMeasureUnit> ALLOWED_EDI_SYSTEM_MEASURE_UNITS =
            Collections.unmodifiableSet(Sets.newHashSet(SystemMeasureUnit.KG, SystemMeasureUnit.LT, SystemMeasureUnit.PIECES));

    /**
     * Owning many-to-one link to the order. It is required by both the Hibernate validator and the
     * JetBrains annotation, but the no-argument constructor leaves it null.
     */
    @ManyToOne
    @NotNull
    @org.jetbrains.annotations.NotNull
    private EdiOrderDocument ediOrder;

    /**
     * Статус позиции.
     */
    @NotNull
    @org.jetbrains.annotations.NotNull
    private EdiOrderItemStatus status = EdiOrderItemStatus.NOT_CONFIRMED;

    /**
     * Единица измерения количества товара, настроенная для доставки по EDI
     * Если null, то используется настроенная единица измерения для системы (AmountUnit)
     */
    @Type(type = "resto.db.hibernate.type.ReferenceEntityType")
    @Nullable
    private MeasureUnit ediAmountUnit;

    /**
     * Ordered values that are simply stored. No method in this class computes them or checks them
     * against the amount, the price or each other.
     */
    @Nullable
    private BigDecimal onePlaceAmount;

    @Nullable
    private BigDecimal amountInPrimaryUnits;

    /** Цена без учета НДС */
    @Nullable
    private BigDecimal price;

    /** Цена с учетом НДС */
    @Nullable
    private BigDecimal priceWithVAT;

    @Nullable
    private BigDecimal sum;

    @Nullable
    private BigDecimal sumWithVAT;

    @Nullable
    private String comment;

    /**
     * Товар поставщика.
     */
    @DefaultNull
    @Type(type = "resto.db.hibernate.type.ReferenceEntityType")
    @Nullable
    private Product supplierProduct;

    /**
     * Сохраненные внутренний и внешний коды товара.
     */
    @DefaultNull
    @Nullable
    private String savedInternalProductCode;
    @DefaultNull
    @Nullable
    private String savedExternalProductCode;


    /**
     * Единица измерения количества товара, указанная в подтверждении заказа
     */
    @Type(type = "resto.db.hibernate.type.ReferenceEntityType")
    @Nullable
    private MeasureUnit confirmedEdiAmountUnit;

    /**
     * Количество товара в подтверждении заказа
     */
    @Nullable
    private BigDecimal confirmedAmount;

    /**
     * Количество товара в упаковке в подтверждении заказа
     */
    @Nullable
    private BigDecimal confirmedAmountInPrimaryUnits;

    /**
     * Reset to null by clearConfirmed, together with the confirmed unit, amount, prices, sums and
     * comment.
     */
    @Nullable
    private BigDecimal confirmedOnePlaceAmount;

    /**
     * Цена без учета НДС в подтверждении заказа
     */
    @Nullable
    private BigDecimal confirmedPrice;

    /**
     * Цена с учетом НДС в подтверждении заказа
     */
    @Nullable
    private BigDecimal confirmedPriceVAT;

    /**
     * Сумма в подтверждении заказа.
     */
    @Nullable
    private BigDecimal confirmedSum;

    /**
     * Сумма с учетом налога в подтверждении заказа.
     */
    @Nullable
    private BigDecimal confirmedSumVAT;

    /**
     * Коментарий в подтверждении заказа.
     */
    @Nullable
    private String confirmedComment;

    /**
     * No-argument constructor marked for the data layer. It leaves ediOrder null, and the status
     * keeps its NOT_CONFIRMED default.
     */
    @ConstructorWithoutArgs
    protected EdiOrderItem() {
    }

    /**
     * Sets only the parent order. The status stays NOT_CONFIRMED, and the product and amount are
     * left to the inherited setters.
     */
    public EdiOrderItem(@org.jetbrains.annotations.NotNull EdiOrderDocument ediOrder) {
        this.ediOrder = ediOrder;
    }

    /**
     * Passes the position number, product and amount to the superclass with its two remaining
     * arguments as null. It then replaces the default NOT_CONFIRMED status with the given one.
     */
    public EdiOrderItem(@org.jetbrains.annotations.NotNull EdiOrderDocument ediOrder,
                        @org.jetbrains.annotations.NotNull EdiOrderItemStatus ediOrderItemStatus, int num,
                        @org.jetbrains.annotations.NotNull Product product,
                        @org.jetbrains.annotations.NotNull BigDecimal amount) {
        super(num, product, amount, null, null);
        this.ediOrder = ediOrder;
        this.status = ediOrderItemStatus;
    }

    /**
     * Drops the supplier's confirmation data and puts the line back to NOT_CONFIRMED. The ordered
     * unit, amounts, prices, sums and comment are not touched, so the line can be confirmed again
     * from its original values.
     */
    public void clearConfirmed() {
        setConfirmedEdiAmountUnit(null);
        setConfirmedAmount(null);
        setConfirmedOnePlaceAmount(null);
        setConfirmedPrice(null);
        setConfirmedPriceVAT(null);
        setConfirmedSum(null);
        setConfirmedSumVAT(null);
        setConfirmedComment(null);
        setStatus(EdiOrderItemStatus.NOT_CONFIRMED);
    }

    /**
     * Overwrites any unit set earlier with the derived one. It reads the container id and the
     * product, so call it after both are set; changing either one later does not update the unit.
     */
    public void updateEdiAmountUnitByContainer() {
        setEdiAmountUnit(getEdiAmountUnitByContainer());
    }

    /**
     * Derives the unit to send over EDI. A line with a real container is counted in PIECES.
     * Otherwise the product's main unit is used if its system unit is KG, LT or PIECES, and PIECES
     * is used if not.
     */
    @org.jetbrains.annotations.NotNull
    private MeasureUnit getEdiAmountUnitByContainer() {

        // A null container id and Guid.EMPTY both count as having no container. For example, a
        // product sold by KG gives KG without a container and PIECES with one.
        if (getContainerId() != null && !getContainerId().equals(Guid.EMPTY)) {
            return MeasureUnitHelper.getSystemMeasureUnitStrict(SystemMeasureUnit.PIECES);
        } else {
            // getProduct must be non-null here, or this call throws.
            MeasureUnit ediAmountUnit = getProduct().getMainUnit();

            // A main unit whose system unit is outside the allowed set, or is null (the HashSet
            // reports false for a null element), is replaced by PIECES.
            if (!ALLOWED_EDI_SYSTEM_MEASURE_UNITS.contains(ediAmountUnit.getSystemMeasureUnit())) {
                ediAmountUnit = MeasureUnitHelper.getSystemMeasureUnitStrict(SystemMeasureUnit.PIECES);
            }

            return ediAmountUnit;
        }
    }

    @org.jetbrains.annotations.NotNull
    public EdiOrderDocument getEdiOrder() {
        return ediOrder;
    }

    public void setEdiOrder(@org.jetbrains.annotations.NotNull EdiOrderDocument ediOrder) {
        this.ediOrder = ediOrder;
    }

    @org.jetbrains.annotations.NotNull
    public EdiOrderItemStatus getStatus() {
        return status;
    }

    /**
     * Accepts any status without checking transitions. Changing it does not touch the confirmation
     * fields; use clearConfirmed for that.
     */
    public void setStatus(@org.jetbrains.annotations.NotNull EdiOrderItemStatus status) {
        this.status = status;
    }

    /**
     * Returns the explicit EDI unit when set, and otherwise the inherited amount unit. The result
     * can still be null if both are null.
     */
    @Nullable
    public MeasureUnit getEdiAmountUnit() {
        return ediAmountUnit == null ? getAmountUnit() : ediAmountUnit;
    }

    /**
     * Passing null removes the explicit unit, so the getter falls back to the inherited amount
     * unit again.
     */
    public void setEdiAmountUnit(@Nullable MeasureUnit ediAmountUnit) {
        this.ediAmountUnit = ediAmountUnit;
    }

    @Nullable
    public BigDecimal getOnePlaceAmount() {
        return onePlaceAmount;
    }

    public void setOnePlaceAmount(@Nullable BigDecimal onePlaceAmount) {
        this.onePlaceAmount = onePlaceAmount;
    }

    @Nullable
    public BigDecimal getAmountInPrimaryUnits() {
        return amountInPrimaryUnits;
    }

    public void setAmountInPrimaryUnits(@Nullable BigDecimal amountInPrimaryUnits) {
        this.amountInPrimaryUnits = amountInPrimaryUnits;
    }

    @Nullable
    public BigDecimal getPrice() {
        return price;
    }

    public void setPrice(@Nullable BigDecimal price) {
        this.price = price;
    }

    @Nullable
    public BigDecimal getPriceWithVAT() {
        return priceWithVAT;
    }

    public void setPriceWithVAT(@Nullable BigDecimal priceWithVAT) {
        this.priceWithVAT = priceWithVAT;
    }

    @Nullable
    public BigDecimal getSum() {
        return sum;
    }

    public void setSum(@Nullable BigDecimal sum) {
        this.sum = sum;
    }

    @Nullable
    public BigDecimal getSumWithVAT() {
        return sumWithVAT;
    }

    public void setSumWithVAT(@Nullable BigDecimal sumWithVAT) {
        this.sumWithVAT = sumWithVAT;
    }

    @Nullable
    public String getComment() {
        return comment;
    }

    public void setComment(@Nullable String comment) {
        this.comment = comment;
    }

    @Nullable
    public MeasureUnit getConfirmedEdiAmountUnit() {
        return confirmedEdiAmountUnit;
    }

    /**
     * Stored separately from ediAmountUnit and has no fallback, so it stays null until a
     * confirmation sets it.
     */
    public void setConfirmedEdiAmountUnit(@Nullable MeasureUnit confirmedEdiAmountUnit) {
        this.confirmedEdiAmountUnit = confirmedEdiAmountUnit;
    }

    @Nullable
    public BigDecimal getConfirmedAmount() {
        return confirmedAmount;
    }

    public void setConfirmedAmount(@Nullable BigDecimal confirmedAmount) {
        this.confirmedAmount = confirmedAmount;
    }

    @Nullable
    public BigDecimal getConfirmedAmountInPrimaryUnits() {
        return confirmedAmountInPrimaryUnits;
    }

    public void setConfirmedAmountInPrimaryUnits(@Nullable BigDecimal confirmedAmountInPrimaryUnits) {
        this.confirmedAmountInPrimaryUnits = confirmedAmountInPrimaryUnits;
    }

    @Nullable
    public BigDecimal getConfirmedPrice() {
        return confirmedPrice;
    }

    public void setConfirmedPrice(@Nullable BigDecimal confirmedPrice) {
        this.confirmedPrice = confirmedPrice;
    }

    @Nullable
    public BigDecimal getConfirmedPriceVAT() {
        return confirmedPriceVAT;
    }

    public void setConfirmedPriceVAT(@Nullable BigDecimal confirmedPriceVAT) {
        this.confirmedPriceVAT = confirmedPriceVAT;
    }

    @Nullable
    public BigDecimal getConfirmedSum() {
        return confirmedSum;
    }

    public void setConfirmedSum(@Nullable BigDecimal confirmedSum) {
        this.confirmedSum = confirmedSum;
    }

    @Nullable
    public BigDecimal getConfirmedSumVAT() {
        return confirmedSumVAT;
    }

    public void setConfirmedSumVAT(@Nullable BigDecimal confirmedSumVAT) {
        this.confirmedSumVAT = confirmedSumVAT;
    }

    @Nullable
    public String getConfirmedComment() {
        return confirmedComment;
    }

    public void setConfirmedComment(@Nullable String confirmedComment) {
        this.confirmedComment = confirmedComment;
    }

    @Nullable
    public BigDecimal getConfirmedOnePlaceAmount() {
        return confirmedOnePlaceAmount;
    }

    public void setConfirmedOnePlaceAmount(@Nullable BigDecimal confirmedOnePlaceAmount) {
        this.confirmedOnePlaceAmount = confirmedOnePlaceAmount;
    }

    @Nullable
    public Product getSupplierProduct() {
        return supplierProduct;
    }

    public void setSupplierProduct(@Nullable Product supplierProduct) {
        this.supplierProduct = supplierProduct;
    }

    @Nullable
    public String getSavedInternalProductCode() {
        return savedInternalProductCode;
    }

    public void setSavedInternalProductCode(@Nullable String savedInternalProductCode) {
        this.savedInternalProductCode = savedInternalProductCode;
    }

    @Nullable
    public String getSavedExternalProductCode() {
        return savedExternalProductCode;
    }

    public void setSavedExternalProductCode(@Nullable String savedExternalProductCode) {
        this.savedExternalProductCode = savedExternalProductCode;
    }

}
