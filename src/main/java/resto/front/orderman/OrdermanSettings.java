package resto.front.orderman;

import resto.back.accounting.PayInOutType;
import resto.db.DataClassEntityField;
import resto.db.DefaultBool;
import resto.db.ObsoleteFields;
import resto.db.Updatable;
import resto.front.payment.PaymentType;

/**
 * Настройки для режима ordermana.
 */
@DataClassEntityField
@ObsoleteFields({"payInType", "payOutType", "fiscalMode", "defaultPaymentType",
				 "ordermanEnabled", "paymentEnabled", "showOrderSum"})
public class OrdermanSettings {
	/**
	 * Включен ли ordermanMode.
	 */
	@DefaultBool(false)
	@Updatable
	private boolean ordermanEnabled = false;
	
	/**
	 * Включен ли платежный режим оплаты счетов.
	 */
	@DefaultBool(false)
	@Updatable
	private boolean paymentEnabled = false;
	
	/**
	 * Фискализируются ли чеки любой суммы.
	 */
	@DefaultBool(false)
	@Updatable
	private boolean fiscalMode = false;
	
	/**
	 * Платежный тип, по умолчанию предлагаемый к оплате.
	 */
	@Updatable
	private PaymentType defaultPaymentType = null;
	
	/**
	 *  Тип Pay In.
	 */
	@Updatable
	private PayInOutType payInType = null;
	
	/**
	 *  Тип Pay Out.
	 */
	@Updatable
	private PayInOutType payOutType = null;
	
	/**
	 * Отображать ли изначальную сумму заказа в справочнике заказов.
	 */
	@DefaultBool(true)
	@Updatable
	private boolean showOrderSum = true;
}
