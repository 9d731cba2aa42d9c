package resto.front.compatibility;

import resto.front.delivery.Delivery;

/**
 *
 * Обработчик сохранения платежа на НД, копирует информацию о клиенте из Delivery к сохраняемому событию.
 *
 */
public class CopyDeliveryCustomerToOrderPaymentEventProcessor extends AbstractCopyToOrderPaymentEventProcessor<Delivery> {

    /**
     * The change id differs from the class name and identifies this change, so it stays as
     * written.
     */
    private static final String CHANGE_ID = "CopyDeliveryCustomerToOrderCustomerProcessor";

    public CopyDeliveryCustomerToOrderPaymentEventProcessor() {
        // The copying itself is done by the base class for Delivery entities.
        super(Delivery.class);
    }

    @Override
    public String getChangeId() {
        return CHANGE_ID;
    }
}
