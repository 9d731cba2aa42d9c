/*
 * Collects, for one paid order, its ids, date, session, order number and customer ids, plus any
 * linked VAT invoice and two money totals. Every constructor first copies the order data from an
 * OrderPaymentEvent. Each two-argument constructor then fills the totals from one source only:
 * either the linked invoice's items or the order's sales. The remaining members are plain
 * accessors.
 */
package resto.back.vatinvoice.dto;

import com.google.common.collect.Sets;

import java.math.BigDecimal;
import java.util.Date;
import java.util.List;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.back.sales.DishDeletionStatus;
import resto.back.sales.ItemSaleEvent;
import resto.back.sales.OrderPaymentEvent;
import resto.back.vatinvoice.model.ConsolidatedVatInvoiceItem;
import resto.back.vatinvoice.model.VatInvoice;
import resto.db.ConstructorWithoutArgs;
import resto.db.DataClass;
import resto.db.DefaultNumber;
import resto.db.Guid;
import resto.utils.DateUtils;

@DataClass
@SuppressWarnings("UnusedDeclaration")
public class OrderVatInvoiceData {

    // Данные об заказе

    @NotNull private Guid orderPaymentEventId;

    @NotNull private Guid orderId;

    @NotNull private Date date;

    @NotNull private Integer sessionNumber;

    private int orderNum;

    /**
     * Final, and filled once from the event's customer ids; it is a HashSet, so duplicate ids
     * collapse.
     */
    @NotNull private final Set<Guid> orderCustomerIds;

    // Данные о привязанном счёте-фактуре

    @Nullable private Guid vatInvoiceId;

    /**
     * All three invoice fields stay null when no invoice is given, and the sales-based constructor
     * never sets them.
     */
    @Nullable private String vatInvoiceNumber;

    @Nullable private Guid vatInvoiceCustomerId;

    /**
     * Both totals start at zero in every constructor and only grow by addition.
     */
    @DefaultNumber(0) @NotNull private java.math.BigDecimal sum;

    @DefaultNumber(0) @NotNull private java.math.BigDecimal sumWithVat;

    /**
     * Leaves the order fields null and orderNum at 0, while the customer set and the totals are
     * ready to use.
     */
    @ConstructorWithoutArgs
    protected OrderVatInvoiceData() {
        orderCustomerIds = Sets.newHashSet();
        sum = BigDecimal.ZERO;
        sumWithVat = BigDecimal.ZERO;
        orderPaymentEventId = null;
        orderId = null;
        date = null;
        sessionNumber = null;
    }

    /**
     * Reads the session number through the event's session, so that session must be non-null.
     */
    public OrderVatInvoiceData(@NotNull OrderPaymentEvent orderPaymentEvent) {
        orderCustomerIds = Sets.newHashSet();
        sum = BigDecimal.ZERO;
        sumWithVat = BigDecimal.ZERO;
        orderPaymentEventId = orderPaymentEvent.getId();
        orderId = orderPaymentEvent.getOrderId();
        date = orderPaymentEvent.getDate();
        sessionNumber = orderPaymentEvent.getSession().getNumber();
        orderNum = orderPaymentEvent.getOrderNum();
        orderCustomerIds.addAll(orderPaymentEvent.getCustomerIds());
    }

    /**
     * A bare null passed as the second argument does not compile, because it matches both this
     * constructor and the list one; cast it to choose one.
     */
    public OrderVatInvoiceData(@NotNull OrderPaymentEvent orderPaymentEvent, @Nullable VatInvoice vatInvoice) {
        this(orderPaymentEvent);
        if (vatInvoice != null) {
            vatInvoiceId = vatInvoice.getId();
            vatInvoiceNumber = vatInvoice.getDocumentNumber();
            vatInvoiceCustomerId = vatInvoice.getCustomerId();
            // Adds up every invoice item with no filter: items of 100/120 and 50/60 give a sum of
            // 150 and a sumWithVat of 180.
            for (ConsolidatedVatInvoiceItem item: vatInvoice.getItems()) {
                sum = sum.add(item.getSum());
                sumWithVat = sumWithVat.add(item.getSumWithVat());
            }
        }
    }

    public OrderVatInvoiceData(@NotNull OrderPaymentEvent orderPaymentEvent, @Nullable List<ItemSaleEvent> sales) {
        this(orderPaymentEvent);
        if (sales != null) {
            for (ItemSaleEvent sale: sales) {
                // Only sales whose status is NOT_DELETED count; a sale with any other status is
                // left out of both totals.
                if (sale.getDeletedWithWriteoff() == DishDeletionStatus.NOT_DELETED) {
                    // The net sum is the discounted dish sum minus its VAT: a sale with
                    // dishDiscountSum 118 and ndsSum 18 adds 100 to sum and 118 to sumWithVat.
                    sum = sum.add(sale.getDishDiscountSum().subtract(sale.getNdsSum()));
                    sumWithVat = sumWithVat.add(sale.getDishDiscountSum());
                }
            }
        }
    }

    @NotNull
    public Guid getOrderPaymentEventId() {
        return orderPaymentEventId;
    }

    public void setOrderPaymentEventId(@NotNull Guid orderPaymentEventId) {
        this.orderPaymentEventId = orderPaymentEventId;
    }

    @NotNull
    public Guid getOrderId() {
        return orderId;
    }

    public void setOrderId(@NotNull Guid orderId) {
        this.orderId = orderId;
    }

    @NotNull
    public Date getDate() {
        return date;
    }

    public void setDate(@NotNull Date date) {
        // Stores the result of DateUtils.copyDate rather than the argument itself, whereas the
        // constructor keeps the event's own Date object.
        this.date = DateUtils.copyDate(date);
    }

    @NotNull
    public Integer getSessionNumber() {
        return sessionNumber;
    }

    public void setSessionNumber(@NotNull Integer sessionNumber) {
        this.sessionNumber = sessionNumber;
    }

    public int getOrderNum() {
        return orderNum;
    }

    public void setOrderNum(int orderNum) {
        this.orderNum = orderNum;
    }

    @NotNull
    public Set<Guid> getOrderCustomerIds() {
        // Returns the live set, so changes made by the caller alter this object.
        return orderCustomerIds;
    }

    @Nullable
    public String getVatInvoiceNumber() {
        return vatInvoiceNumber;
    }

    public void setVatInvoiceNumber(@Nullable String vatInvoiceNumber) {
        this.vatInvoiceNumber = vatInvoiceNumber;
    }

    @Nullable
    public Guid getVatInvoiceCustomerId() {
        return vatInvoiceCustomerId;
    }

    public void setVatInvoiceCustomerId(@Nullable Guid vatInvoiceCustomerId) {
        this.vatInvoiceCustomerId = vatInvoiceCustomerId;
    }

    @NotNull
    public BigDecimal getSum() {
        return sum;
    }

    public void setSum(@NotNull BigDecimal sum) {
        this.sum = sum;
    }

    @NotNull
    public BigDecimal getSumWithVat() {
        return sumWithVat;
    }

    public void setSumWithVat(@NotNull BigDecimal sumWithVat) {
        this.sumWithVat = sumWithVat;
    }

    @Nullable
    public Guid getVatInvoiceId() {
        return vatInvoiceId;
    }

    public void setVatInvoiceId(@Nullable Guid vatInvoice) {
        this.vatInvoiceId = vatInvoice;
    }
}
