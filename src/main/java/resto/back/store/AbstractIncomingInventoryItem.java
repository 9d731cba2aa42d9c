/*
 * Persistent line of an inventory document, stored with all of its subclasses in one
 * IncomingInventoryItem table, told apart by the dtype column and indexed by inventory_id. It
 * keeps the entered count in a chosen unit and product size, along with gross and container
 * counts, the current stock, turnover and the date these were computed, a producer and a status.
 * The status decides whether the line takes part in processing. Both the shared predicate and
 * validateBeforeProcessing rely on the private shouldBeProcessed check, which accepts only the
 * SAVE status, so other lines pass through processing without the parent's validation.
 */
package resto.back.store;

import com.google.common.base.Predicate;

import java.math.BigDecimal;
import java.util.Date;

import javax.persistence.Column;
import javax.persistence.DiscriminatorColumn;
import javax.persistence.DiscriminatorType;
import javax.persistence.Entity;
import javax.persistence.Inheritance;
import javax.persistence.InheritanceType;
import javax.persistence.Table;

import org.hibernate.annotations.AccessType;
import org.hibernate.annotations.DiscriminatorOptions;
import org.hibernate.annotations.Type;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.back.store.producer.WithProducer;
import resto.db.DefaultBool;
import resto.db.DefaultNull;
import resto.db.Guid;
import resto.db.ObsoleteFields;
import resto.db.TableIndex;
import resto.db.TableIndexes;
import resto.front.User;
import resto.utils.DateUtils;
import resto.validate.SimpleValidationInfo;
import resto.validate.ValidationInfo;

/**
 * Позиция в приходном документе принимаемой инвентаризации
 */
@Entity
@AccessType("field")
@Table(name = "IncomingInventoryItem")
@TableIndexes(@TableIndex(columnNames = "inventory_id"))
@Inheritance(strategy = InheritanceType.SINGLE_TABLE)
@DiscriminatorOptions(force = true)
@DiscriminatorColumn(name = "dtype", length = 8, discriminatorType = DiscriminatorType.STRING)
@ObsoleteFields("date")
public class AbstractIncomingInventoryItem extends AbstractProductDocumentItem implements WithProducer {
    /**
     * The predicate is shared and stateless; it rejects null elements instead of throwing, so it
     * can filter collections that may contain nulls. For example, it keeps a SAVE item and drops
     * both a null entry and an item with any other status.
     */
    public static final Predicate<AbstractIncomingInventoryItem> SHOULD_BE_PROCESSED_PREDICATE = new Predicate<AbstractIncomingInventoryItem>() {
        @Override
        public boolean apply(AbstractIncomingInventoryItem item) {
            return item != null && item.shouldBeProcessed();
        }
    };

    /**
     * Set through the constructor and its setter only; the class itself never reads or changes it.
     */
    private Integer recalculationNumber;
    @DefaultNull
    @Column(length = 2000)
    private String containerName;
    @DefaultNull
    @Type(type = "resto.db.hibernate.type.GuidType")
    private Guid containerId;
    /** Единица измерения, в которой введено количество */
    @Type(type = "resto.db.hibernate.type.ReferenceEntityType")
    private MeasureUnit unit;
    /** Количество */
    private BigDecimal count;
    /** При инвентаризации вводится масса с учетом веса упаковки */
    private BigDecimal countGross;
    /** Количество контейнеров */
    private BigDecimal containerCount;

    /** Размерность, в которой введено количество */
    @DefaultNull
    @Type(type = "resto.db.hibernate.type.ReferenceEntityType")
    @Nullable
    private ProductSize productSize;
    /** Текущий остаток */
    @DefaultNull
    private BigDecimal currentActualAmount;
    /** Оборот */
    @DefaultNull
    @Nullable
    private BigDecimal turnover;
    /** Дата, на которую был рассчитан on hand */
    @DefaultNull
    @Nullable
    private Date recalculationDate;
    /** Производитель */
    @DefaultNull
    @Type(type = "resto.db.hibernate.type.ReferenceEntityType")
    @Nullable
    private User producer;
    /** Комментарий */
    @Column(length = 2000)
    private String comment;
    /** Статус позиции */
    private InventoryItemStatus status;

    /**
     * Stored with a default of false in the database and initialised to false here, so rows and
     * new objects both start as not disassembled.
     */
    @DefaultBool(false)
    private boolean isDisassembled = false;

    /**
     * The no-argument constructor for the persistence layer leaves every field at its default
     * value, including a null status, so such an item fails shouldBeProcessed until its status is
     * set.
     */
    @SuppressWarnings("unused")
    protected AbstractIncomingInventoryItem() {
    }

    /**
     * Only unit, count, status, comment and recalculation number are set here, and the superclass
     * gets num, product and amount. Container data, product size, stock, turnover, dates and
     * producer stay null until their setters are called.
     */
    protected AbstractIncomingInventoryItem(int num, Integer recalculationNumber, Product product, MeasureUnit unit, BigDecimal count, BigDecimal amount, InventoryItemStatus status, String comment) {
        super(num, product, amount);
        this.unit = unit;
        this.count = count;
        this.status = status;
        this.comment = comment;
        this.recalculationNumber = recalculationNumber;
    }

    private boolean shouldBeProcessed() {
        // Status is compared by identity with the enum constant, so a null status counts as not to
        // be processed.
        return status == InventoryItemStatus.SAVE;
    }

    @Override
    public void validateBeforeProcessing(@NotNull SimpleValidationInfo validationInfo) {
        // Items in any status other than SAVE are skipped entirely, so the superclass checks and
        // their messages apply only to lines that will be processed.
        if (shouldBeProcessed()) {
            super.validateBeforeProcessing(validationInfo);
        }
    }

    /**
     * Package-private and, unlike validateBeforeProcessing, not gated on status. Callers in this
     * package decide when the current stock must be checked, and the inherited
     * validateAmountNotNegative receives the value even when it is null.
     */
    void validateCurrentActualAmountNotNegative(@NotNull ValidationInfo validationInfo) {
        validateAmountNotNegative(getCurrentActualAmount(), validationInfo);
    }

    public Integer getRecalculationNumber() {
        return recalculationNumber;
    }

    public void setRecalculationNumber(Integer recalculationNumber) {
        this.recalculationNumber = recalculationNumber;
    }

    public String getContainerName() {
        return containerName;
    }

    public void setContainerName(String containerName) {
        this.containerName = containerName;
    }

    public Guid getContainerId() {
        return containerId;
    }

    public void setContainerId(Guid containerId) {
        this.containerId = containerId;
    }

    public MeasureUnit getUnit() {
        return unit;
    }

    public void setUnit(MeasureUnit unit) {
        this.unit = unit;
    }

    public BigDecimal getCount() {
        return count;
    }

    public void setCount(BigDecimal count) {
        this.count = count;
    }

    public BigDecimal getCountGross() {
        return countGross;
    }

    public void setCountGross(BigDecimal countGross) {
        this.countGross = countGross;
    }

    public BigDecimal getContainerCount() {
        return containerCount;
    }

    public void setContainerCount(BigDecimal containerCount) {
        this.containerCount = containerCount;
    }

    @Nullable
    public ProductSize getProductSize() {
        return productSize;
    }

    public void setProductSize(@Nullable ProductSize productSize) {
        this.productSize = productSize;
    }

    public BigDecimal getCurrentActualAmount() {
        return currentActualAmount;
    }

    public void setCurrentActualAmount(BigDecimal currentActualAmount) {
        this.currentActualAmount = currentActualAmount;
    }

    @Nullable
    public BigDecimal getTurnover() {
        return turnover;
    }

    public void setTurnover(@Nullable BigDecimal turnover) {
        this.turnover = turnover;
    }

    @Nullable
    public Date getRecalculationDate() {
        return recalculationDate;
    }

    public void setRecalculationDate(@Nullable Date recalculationDate) {
        // Passed through DateUtils.copyDate, as for the incoming date of documents, instead of
        // being stored as given; null is allowed.
        this.recalculationDate = DateUtils.copyDate(recalculationDate);
    }

    @Override
    @Nullable
    public User getProducer() {
        return producer;
    }

    @Override
    public void setProducer(@Nullable User producer) {
        this.producer = producer;
    }

    public String getComment() {
        return comment;
    }

    public void setComment(String comment) {
        this.comment = comment;
    }

    public InventoryItemStatus getStatus() {
        return status;
    }

    public void setStatus(InventoryItemStatus status) {
        this.status = status;
    }

    public boolean isDisassembled() {
        return isDisassembled;
    }

    public void setDisassembled(boolean disassembled) {
        // The setter parameter is named disassembled while the field keeps the is prefix, so the
        // assignment has no this qualifier and still targets the field.
        isDisassembled = disassembled;
    }
}
