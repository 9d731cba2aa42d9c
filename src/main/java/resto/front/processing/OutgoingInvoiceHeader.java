/*
 * Identifies which sale items go into one outgoing invoice: a base sales header plus counteragent,
 * delivery order id, number supplement and the flag that puts the supplement after the number.
 * Equality compares all four extra fields, but hashing adds only the counteragent, so equal
 * headers still hash alike. A header rebuilt from an existing invoice has no supplement and a
 * false flag.
 */
package resto.front.processing;

import com.google.common.base.Objects;
import com.google.common.collect.Lists;

import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.joda.time.DateTime;

import resto.back.accounting.Account;
import resto.back.store.OutgoingInvoice;
import resto.back.store.Store;
import resto.config.Conception;
import resto.db.Guid;
import resto.front.User;

public class OutgoingInvoiceHeader extends BaseSalesDocumentHeader {
    private User counteragent;
	@Nullable
	private Guid deliveryOrderId;
	@Nullable
	private String documentNumberSupplement;
	private boolean deliveryNumberIsSuffix;

    /**
     * Called from the processor's getHeader in the same package.
     */
    protected OutgoingInvoiceHeader(DateTime dateIncoming,
                                    Store store,
                                    Account account,
                                    Account accountTo,
                                    User counteragent,
                                    Conception conception,
									Guid sessionId,
									@Nullable Guid deliveryOrderId,
									@Nullable String documentNumberSupplement,
									boolean deliveryNumberIsSuffix) {
        super(dateIncoming, store, account, accountTo, conception, sessionId);
        this.counteragent = counteragent;
		this.deliveryOrderId = deliveryOrderId;
		this.documentNumberSupplement = documentNumberSupplement;
		this.deliveryNumberIsSuffix = deliveryNumberIsSuffix;
    }

    /**
     * Restores the keys from a saved invoice. The supplement is not stored on the document, so it
     * is passed as null, and createNewDocument then adds nothing to the number.
     */
    public OutgoingInvoiceHeader(@NotNull OutgoingInvoice doc) {
        this(doc.getDateTimeIncoming(),
                doc.getDefaultStore(),
                doc.getRevenueAccount(),
                doc.getAccountTo(),
                doc.getCounteragentTo(),
                doc.getConception(),
				doc.getSessionId(),
				doc.getDeliveryOrderId(),
				null,
				false);
    }

    public User getCounteragent() {
        return counteragent;
    }

    public void setCounteragent(User counteragent) {
        this.counteragent = counteragent;
    }

	@Nullable
	String getDocumentNumberSupplement() {
		return documentNumberSupplement;
	}

	boolean isDeliveryNumberIsSuffix() {
		return deliveryNumberIsSuffix;
	}

	@Nullable
	public Guid getDeliveryOrderId() {
		return deliveryOrderId;
	}

	@Override
    @NotNull
    protected List<Object> getHashKeys() {
        // Copies the base keys before adding the counteragent, leaving the base list unchanged.
        List<Object> result = Lists.newArrayList(super.getHashKeys());
        result.add(getCounteragent());
        return result;
    }

    @Override
    protected boolean specificEquals(Object obj) {
        return super.specificEquals(obj)
            && obj instanceof OutgoingInvoiceHeader
            && Objects.equal(getCounteragent(), ((OutgoingInvoiceHeader) obj).getCounteragent())
			&& Objects.equal(getDocumentNumberSupplement(),
				((OutgoingInvoiceHeader) obj).getDocumentNumberSupplement())&&
			Objects.equal(getDeliveryOrderId(), ((OutgoingInvoiceHeader) obj).getDeliveryOrderId()) &&
			Objects.equal(isDeliveryNumberIsSuffix(), ((OutgoingInvoiceHeader) obj).isDeliveryNumberIsSuffix());
    }
}
