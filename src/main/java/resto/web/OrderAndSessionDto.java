/*
 * Holds resto events grouped under Guid keys, the close-session events and VAT invoice customer
 * data keyed by Guid, carried together as one value. The no-argument constructor leaves every
 * field null until its setter is called, while the three-argument constructor sets all three at
 * once.
 */
package resto.web;

import java.util.Collection;
import java.util.Map;

import resto.back.sales.CloseSessionEvent;
import resto.back.vatinvoice.dto.OrderVatInvoiceCustomerDto;
import resto.db.DataClass;
import resto.db.Guid;
import resto.event.RestoEvent;

@DataClass
public class OrderAndSessionDto {

    /**
     * Each Guid key maps to its own collection of events; nothing here checks that a collection is
     * non-empty.
     */
    private Map<Guid, Collection<RestoEvent>> transactionMap;

    private Collection<CloseSessionEvent> closeSessionEvents;

    /**
     * Holds at most one OrderVatInvoiceCustomerDto per Guid key, as any Map does.
     */
    private Map<Guid, OrderVatInvoiceCustomerDto> orderInvoices;

    public OrderAndSessionDto() {
    }

    public OrderAndSessionDto(Map<Guid, Collection<RestoEvent>> transactionMap,
                              Collection<CloseSessionEvent> closeSessionEvents,
                              Map<Guid, OrderVatInvoiceCustomerDto> orderInvoices) {
        // The references are stored as given, with no copy and no null check, so later changes the
        // caller makes to these collections show through the getters.
        this.transactionMap = transactionMap;
        this.closeSessionEvents = closeSessionEvents;
        this.orderInvoices = orderInvoices;
    }

    public Map<Guid, Collection<RestoEvent>> getTransactionMap() {
        return transactionMap;
    }

    public void setTransactionMap(Map<Guid, Collection<RestoEvent>> transactionMap) {
        this.transactionMap = transactionMap;
    }

    public Collection<CloseSessionEvent> getCloseSessionEvents() {
        return closeSessionEvents;
    }

    public void setCloseSessionEvents(Collection<CloseSessionEvent> closeSessionEvents) {
        this.closeSessionEvents = closeSessionEvents;
    }

    public Map<Guid, OrderVatInvoiceCustomerDto> getOrderInvoices() {
        return orderInvoices;
    }

    public void setOrderInvoices(Map<Guid, OrderVatInvoiceCustomerDto> orderInvoices) {
        this.orderInvoices = orderInvoices;
    }
}
