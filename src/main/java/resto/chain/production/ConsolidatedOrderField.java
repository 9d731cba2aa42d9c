/*
 * Holds one row of a consolidated order as a plain data object. The order service builds one row
 * per production order item, copying from it the source order id, the store or supplier it comes
 * from, the target department and store, the product, the amounts, the tab placement, the
 * container, the comment and the position, and later fills in the real amount. The constructor
 * requires that exactly one of store-from and supplier-from is set; the setters assign values
 * without further checks. Tab name, tab number, container ids, comment and position have only
 * getters, so they stay as constructed.
 */
package resto.chain.production;

import java.math.BigDecimal;

import org.hibernate.validator.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.back.store.Product;
import resto.back.store.Store;
import resto.chain.corporation.DepartmentEntity;
import resto.db.ConstructorWithoutArgs;
import resto.db.DataClass;
import resto.db.Guid;
import resto.front.User;

/**
 * Поле "Сводного заказа"
 */
@DataClass
public class ConsolidatedOrderField {

    /**
     * Id of the production order document the row was copied from; the service passes that
     * document's own id.
     */
    private Guid productionOrderDocumentID;

    /**
     * Source store when the order is supplied from a store; null when a supplier user is set
     * instead.
     */
    @Nullable
    private Store storeFrom;

    /**
     * Supplier user when no source store is set; the service takes it from the order document or
     * resolves it through the item's franchise store id.
     */
    @Nullable
    private User supplierFrom;

    private DepartmentEntity departmentTo;

    private Store storeTo;

    @NotNull
    @org.jetbrains.annotations.NotNull
    private Product product;

    /**
     * Amount taken from the production order item; amountOriginal below carries the item's
     * original amount next to it.
     */
    private BigDecimal amount;

    private BigDecimal amountOriginal;

    /**
     * The service builds rows with this null. It then overwrites it with the amount of the first
     * consolidated order item for the same product, if a saved consolidated order exists for that
     * date and department; otherwise it stays null.
     */
    private BigDecimal realAmount;

    /**
     * Product balance at the item's store on the order date. It is zero when that store is not one
     * of the department's stores or has no balance entry.
     */
    private BigDecimal remainder;

    /**
     * The service fills both containerId and containerGuid from the same item value, so rows built
     * there hold the same id in both.
     */
    private Guid containerId;

    private String tabName;

    private int tabNum;

    private Guid containerGuid;

    private String comment;

    private Integer position;

    /**
     * Пустой конструктор для Hibernate'а
     */
    @ConstructorWithoutArgs
    protected ConsolidatedOrderField() {
        // The product is marked not-null, but this no-argument constructor leaves it null until
        // the fields are populated afterwards.
        this.product = null;
    }

    /**
     * Конструктор для новых документов
     * @param productionOrderDocumentID Идентификатор документа заказа производству
     * @param storeFrom склад-поставщик
     * @param supplierFrom поставщик
     * @param departmentTo Подразделение, для которого заказ
     * @param storeTo Склад, принимающий заказ
     * @param product Номенклатура
     * @param amount Количество
     * @param amountOriginal Количество без сброса
     * @param realAmount Реальное количество
     * @param remainder Остаток
     * @param comment Комментарий
     * @param position Идентификатор позиции в массиве строк документа заказа производству
     */
    public ConsolidatedOrderField(Guid productionOrderDocumentID,
                                  @Nullable Store storeFrom,
                                  @Nullable User supplierFrom,
                                  final DepartmentEntity departmentTo,
                                  final Store storeTo,
                                  @org.jetbrains.annotations.NotNull final Product product,
                                  BigDecimal amount,
                                  BigDecimal amountOriginal,
                                  BigDecimal realAmount,
                                  BigDecimal remainder,
                                  String tabName,
                                  int tabNum,
                                  Guid containerGuid,
                                  String comment,
                                  Integer position,
                                  final Guid containerId) {


        // XOR of the two null checks is true only when exactly one is null. With storeFrom set and
        // supplierFrom null, false ^ true gives true and the check passes. When both are null or
        // both are set, the XOR is false and an IllegalArgumentException naming both values is
        // thrown.
        if (!(storeFrom == null ^ supplierFrom == null)) {
            throw new IllegalArgumentException(String.format(
                    "One and only one of parameters 'storeFrom', 'supplierFrom' must be null. Actual values were: storeFrom = [%s], supplierFrom = [%s].",
                    storeFrom, supplierFrom
            ));
        }
        this.productionOrderDocumentID = productionOrderDocumentID;
        this.storeFrom = storeFrom;
        this.supplierFrom = supplierFrom;
        this.departmentTo = departmentTo;
        this.storeTo = storeTo;
        this.product = product;
        this.amount = amount;
        this.amountOriginal = amountOriginal;
        this.realAmount = realAmount;
        this.remainder = remainder;
        this.tabName = tabName;
        this.tabNum = tabNum;
        this.containerGuid = containerGuid;
        this.comment = comment;
        this.position = position;
        this.containerId = containerId;
    }

    public Guid getContainerId() {
        return containerId;
    }

    @Nullable
    public Store getStoreFrom() {
        return storeFrom;
    }

    public void setStoreFrom(@Nullable Store storeFrom) {
        this.storeFrom = storeFrom;
    }

    public DepartmentEntity getDepartmentTo() {
        return departmentTo;
    }

    public void setDepartmentTo(DepartmentEntity departmentTo) {
        this.departmentTo = departmentTo;
    }

    @Nullable
    public Store getStoreTo() {
        return storeTo;
    }

    public void setStoreTo(@Nullable Store storeTo) {
        this.storeTo = storeTo;
    }

    @NotNull
    @org.jetbrains.annotations.NotNull
    public Product getProduct() {
        return product;
    }

    public void setProduct(@org.jetbrains.annotations.NotNull Product product) {
        this.product = product;
    }

    public BigDecimal getAmount() {
        return amount;
    }

    public void setAmount(BigDecimal amount) {
        this.amount = amount;
    }

    public BigDecimal getAmountOriginal() {
        return amountOriginal;
    }

    public void setAmountOriginal(BigDecimal amountOriginal) {
        this.amountOriginal = amountOriginal;
    }

    public BigDecimal getRealAmount() {
        return realAmount;
    }

    public void setRealAmount(BigDecimal realAmount) {
        this.realAmount = realAmount;
    }

    public BigDecimal getRemainder() {
        return remainder;
    }

    public void setRemainder(BigDecimal remainder) {
        this.remainder = remainder;
    }

    public Guid getProductionOrderDocumentID() {
        return productionOrderDocumentID;
    }

    public void setProductionOrderDocumentID(Guid productionOrderDocumentID) {
        this.productionOrderDocumentID = productionOrderDocumentID;
    }

    public String getTabName() {
        return tabName;
    }

    public int getTabNum() {
        return tabNum;
    }

    public Guid getContainerGuid() {
        return containerGuid;
    }

    public String getComment() {
        return comment;
    }

    public Integer getPosition() {
        return position;
    }
}
