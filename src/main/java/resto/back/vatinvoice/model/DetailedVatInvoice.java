/*
 * Concrete VAT invoice entity tied to one order, with DetailedVatInvoiceItem lines on top of the
 * base invoice fields. The full constructor passes the common fields up, which marks the document
 * processed, and adds the order id and close time; every other field is set afterwards through
 * setters. It adds flags for FPM, storno and split VAT, the last exposed through WithSplitVat. It
 * also holds payment amounts keyed by Guid, stored through XMLSerializableType, and optional PA
 * document type and number plus CUP and CIG codes with column length limits. Instances are cached
 * as root entities through LoadedDocuments.Loader, and orderId is indexed.
 */
package resto.back.vatinvoice.model;

import java.math.BigDecimal;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;

import org.hibernate.annotations.AccessType;
import org.hibernate.annotations.Parameter;
import org.hibernate.annotations.Type;
import org.hibernate.validator.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.back.documents.LoadedDocuments;
import resto.back.store.WithSplitVat;
import resto.chain.corporation.DepartmentEntity;
import resto.db.ConstructorWithoutArgs;
import resto.db.DefaultBool;
import resto.db.DefaultNull;
import resto.db.FrontSourceEntity;
import resto.db.Guid;
import resto.db.RootCachedEntity;
import resto.db.TableIndex;
import resto.db.TableIndexes;
import resto.db.hibernate.Property;

/**
 * Детальная накладная на НДС
 *
 */
@Entity
@AccessType("field")
@RootCachedEntity(loader = LoadedDocuments.Loader.class)
@FrontSourceEntity
@TableIndexes(@TableIndex(columnNames = "orderId"))
public class DetailedVatInvoice extends AbstractVatInvoice<DetailedVatInvoiceItem> implements WithSplitVat {

    /**
     * The string must stay equal to the orderId field name for this handle to resolve.
     */
    public static final Property<Guid> ORDER_ID = new Property<>("orderId");

    /**
     * Leaves orderId and closeTime null despite their not-null annotations; the flags start false
     * and payments starts as an empty map.
     */
    @ConstructorWithoutArgs
    protected DetailedVatInvoice() {
        orderId = null;
        closeTime = null;
    }

    public DetailedVatInvoice(@org.jetbrains.annotations.NotNull Guid id,
                              @org.jetbrains.annotations.NotNull String documentNumber,
                              @org.jetbrains.annotations.NotNull Date dateIncoming,
                              @org.jetbrains.annotations.NotNull Guid customerId,
                              @org.jetbrains.annotations.NotNull DepartmentEntity department,
                              @org.jetbrains.annotations.NotNull Guid orderId,
                              @org.jetbrains.annotations.NotNull Date closeTime) {
        super(id, documentNumber, dateIncoming, customerId, department);
        // Stores the given Date object itself, so a later mutation of that Date by the caller
        // changes this invoice's close time.
        this.orderId = orderId;
        this.closeTime = closeTime;
    }
    /**
     * Ид заказа
     */
    @NotNull
    @Type(type = "resto.db.hibernate.type.GuidType")
    @org.jetbrains.annotations.NotNull
    private Guid orderId;

    /**
     * Время закрытия заказа
     */
    @NotNull
    @org.jetbrains.annotations.NotNull
    private Date closeTime;

    /**
     * ФПМ
     */
    private boolean fpm;

    /**
     * Сторнирован
     */
    @DefaultBool(false)
    private boolean storned;

    /**
     * Накладная создана при разделении чека на оплату различными НДС.
     */
    @DefaultBool(false)
    private boolean splitVat;

    /**
     * Хранилище оплат по типам.
     */
    @NotNull
    @Type(type = "resto.db.hibernate.type.XMLSerializableType",
          parameters = {@Parameter(name = "className", value = "DetailedVatInvoice"),
                        @Parameter(name = "fieldName", value = "payments")})
    @org.jetbrains.annotations.NotNull
    private Map<Guid, BigDecimal> payments = new HashMap<>();

    /**
     * Тип документа PA
     */
    @Column(length=40)
    @Enumerated(EnumType.STRING)
    @DefaultNull
    @Nullable
    private PaCompanyDocumentType paDocumentType;

    /**
     * Номер документа PA
     */
    @Column(length=20)
    @DefaultNull
    @Nullable
    private String paDocumentNumber;

    /**
     * Код CUP
     */
    @Column(length = 15)
    @DefaultNull
    @Nullable
    private String cupCode;

    /**
     * Код CIG
     */
    @Column(length = 15)
    @DefaultNull
    @Nullable
    private String cigCode;


    @org.jetbrains.annotations.NotNull
    public Guid getOrderId() {
        return orderId;
    }

    public void setOrderId(@org.jetbrains.annotations.NotNull Guid orderId) {
        this.orderId = orderId;
    }

    @org.jetbrains.annotations.NotNull
    public Date getCloseTime() {
        // Returns the stored Date itself; mutating the result changes the invoice.
        return closeTime;
    }

    public void setCloseTime(@org.jetbrains.annotations.NotNull Date closeTime) {
        this.closeTime = closeTime;
    }

    public boolean isFpm() {
        return fpm;
    }

    public void setFpm(boolean fpm) {
        this.fpm = fpm;
    }

    public boolean isStorned() {
        return storned;
    }

    public void setStorned(boolean storned) {
        this.storned = storned;
    }

    @Override
    public boolean isSplitVat() {
        // Reports only what setSplitVat last stored, which is false by default.
        return splitVat;
    }

    public void setSplitVat(boolean splitVat) {
        this.splitVat = splitVat;
    }

    @org.jetbrains.annotations.NotNull
    public Map<Guid, BigDecimal> getPayments() {
        // Returns the map itself, so callers can add or change payments in place.
        return payments;
    }

    public void setPayments(@org.jetbrains.annotations.NotNull Map<Guid, BigDecimal> payments) {
        // Keeps the caller's map reference, not a copy.
        this.payments = payments;
    }

    @Nullable
    public PaCompanyDocumentType getPaDocumentType() {
        return paDocumentType;
    }

    public void setPaDocumentType(@Nullable PaCompanyDocumentType paDocumentType) {
        // Stored by constant name in a 40-character column, so renaming a PaCompanyDocumentType
        // constant leaves existing rows with a name that no longer matches.
        this.paDocumentType = paDocumentType;
    }

    @Nullable
    public String getPaDocumentNumber() {
        return paDocumentNumber;
    }

    public void setPaDocumentNumber(@Nullable String paDocumentNumber) {
        // The column holds at most 20 characters, and this setter does not check the length.
        this.paDocumentNumber = paDocumentNumber;
    }

    @Nullable
    public String getCupCode() {
        return cupCode;
    }

    public void setCupCode(@Nullable String cupCode) {
        // The column holds at most 15 characters, and this setter does not check the length.
        this.cupCode = cupCode;
    }

    @Nullable
    public String getCigCode() {
        return cigCode;
    }

    public void setCigCode(@Nullable String cigCode) {
        // Same 15-character column limit as cupCode, again not checked here.
        this.cigCode = cigCode;
    }
}
