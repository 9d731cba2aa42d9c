/*
 * A non-cash payment type whose constructors pass straight to NonCashPaymentType and whose default
 * payment method is the predefined prepay method, looked up in the EntityManager on each call.
 */
package resto.front.payment;

import resto.core.RestoServiceLocator;
import resto.db.ConstructorWithoutArgs;
import resto.db.DataClass;
import resto.db.EntityManager;
import resto.db.Guid;
import resto.db.PredefinedGuids;

@DataClass
public class IikoCard51PaymentType extends NonCashPaymentType {
    @SuppressWarnings("UnusedDeclaration") // Used externally
    @ConstructorWithoutArgs(publicInSharp=true)
    protected IikoCard51PaymentType() {
    }
    
    public IikoCard51PaymentType(Guid id, String name, PaymentSystem paymentSystem, PaymentGroup paymentGroup, PaymentMethod paymentMethod)
	{
		super(id, name, paymentSystem, paymentGroup, paymentMethod);
	}

	@Override
	public PaymentMethod getDefaultPaymentMethod(){
		return RestoServiceLocator.get(EntityManager.class).get(PaymentMethod.class, PredefinedGuids.PAYMENT_METHOD_PREPAY.getId());
	}
}
