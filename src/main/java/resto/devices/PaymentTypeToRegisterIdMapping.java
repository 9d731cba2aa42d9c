package resto.devices;

import resto.db.DataClassEntityField;
import resto.db.DefaultBool;
import resto.db.DefaultString;
import resto.db.Updatable;
import resto.front.payment.PaymentType;

/**
 * Модель для маппинга соответствия типа платежа {@code paymentType} к ID кассового аппарата {@code registerId}
 */
@DataClassEntityField
public class PaymentTypeToRegisterIdMapping {

    @Updatable
    private PaymentType paymentType = null;

    @DefaultString("")
    private String registerId = "";

    @DefaultBool(true)
    private boolean isDefaultNonCash = true;

    @DefaultString("")
    private String registerName = "";
}
