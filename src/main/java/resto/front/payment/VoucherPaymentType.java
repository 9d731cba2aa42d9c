/*
 * Non-cash payment type paid with a voucher, which can be limited to a set of products and groups
 * and flagged as having a nominal amount. Its public constructor fixes the NON_CASH group, makes
 * the type combinable and printed on the cheque, and saves it. When no method is configured, the
 * default is the predefined postpay payment method looked up through the EntityManager.
 */
package resto.front.payment;

import com.google.common.collect.Sets;

import java.math.BigDecimal;
import java.util.Set;

import org.hibernate.validator.NotNull;

import resto.back.store.ProductTreeEntity;
import resto.core.RestoServiceLocator;
import resto.db.ConstructorWithoutArgs;
import resto.db.DataClass;
import resto.db.DefaultBool;
import resto.db.EntityManager;
import resto.db.Guid;
import resto.db.PredefinedGuids;
import resto.db.Updatable;

/**
 * Тип платежа, производимый ваучером.
 */
@DataClass
public class VoucherPaymentType extends NonCashPaymentType {

	/**
	 * признак применения ваучера только к выбранным продуктам и группам
	 */
	@DefaultBool(false)
	@Updatable
	private boolean applyToSelectedProductsAndGroupsOnly = false;

	/**
	 * Starts as an empty set, so a new instance returns an empty set rather than null; the NotNull
	 * constraint also forbids a null value.
	 */
	@NotNull
	@Updatable
	private Set<ProductTreeEntity> productsAndGroups = Sets.newHashSet();

	@DefaultBool(false)
    @Updatable
	private boolean isAmountNominal;

	@ConstructorWithoutArgs(publicInSharp = true)
	protected VoucherPaymentType() {
	}

	/**
	 * The nominal goes to the inherited field before the flags are set; setPrintCheque(true) keeps
	 * the given method, so with a null method this type fails validate.
	 */
	public VoucherPaymentType(Guid id, String name, BigDecimal nominal, PaymentMethod paymentMethod) {
		super(id, name, PaymentGroup.NON_CASH, paymentMethod);
		this.nominal = nominal;
		setCombinable(true);
		setPrintCheque(true);
		save();
	}

	public boolean isApplyToSelectedProductsAndGroupsOnly() {
		return applyToSelectedProductsAndGroupsOnly;
	}

	public void setApplyToSelectedProductsAndGroupsOnly(boolean applyToSelectedProductsAndGroupsOnly) {
		this.applyToSelectedProductsAndGroupsOnly = applyToSelectedProductsAndGroupsOnly;
	}

	public Set<ProductTreeEntity> getProductsAndGroups() {
		return productsAndGroups;
	}

	public void setProductsAndGroups(Set<ProductTreeEntity> productsAndGroups) {
		updating();
		this.productsAndGroups = productsAndGroups;
		update();
	}

	public boolean isAmountNominal() {
		return isAmountNominal;
	}

	public void setAmountNominal(boolean amountNominal) {
		isAmountNominal = amountNominal;
	}

	@Override
	public PaymentMethod getDefaultPaymentMethod() {
		return RestoServiceLocator.get(EntityManager.class).get(PaymentMethod.class, 
			PredefinedGuids.PAYMENT_METHOD_POSTPAY.getId());
	}

}
