package resto.front.compatibility;

import resto.front.reserve.Reserve;

/**
 *
 * Обработчик сохранения платежа на НД, копирует информацию о клиенте из Reserve к сохраняемому событию.
 *
 */
public class CopyReserveCustomerToOrderPaymentEventProcessor extends AbstractCopyToOrderPaymentEventProcessor<Reserve> {

    /**
     * The change id differs from the class name and identifies this change, so it stays as
     * written.
     */
    private static final String CHANGE_ID = "CopyReserveCustomerToOrderCustomerProcessor";

    public CopyReserveCustomerToOrderPaymentEventProcessor() {
        // The copying itself is done by the base class for Reserve entities.
        super(Reserve.class);
    }

    @Override
    public String getChangeId() {
        return CHANGE_ID;
    }
}
