/*
 * Registers itself with the EntityManager during initialize to receive AccountingTransaction
 * events. On creation, before and after an update, and on deletion, it runs the closed-period
 * assertion. That assertion is delegated to the checker that
 * AccountingTransactionPeriodCheckerAccessor returns. Any exception from that checker comes out of
 * these callbacks.
 */
package resto.back.accounting;

import org.jetbrains.annotations.NotNull;

import resto.config.ServerComponent;
import resto.db.EntityManager;
import resto.db.ObjectEventListener;

/**
* Проверяет, что создаваемые/обновляемые/удаляемые проводки не попадают в закрытый период.
*/
public class AccountingTransactionPeriodCheckListener implements ObjectEventListener<AccountingTransaction>, ServerComponent {
	@NotNull
	private final EntityManager em;

	public AccountingTransactionPeriodCheckListener(@NotNull EntityManager em) {
		super();
		this.em = em;
	}

	@Override
	public void onCreated(AccountingTransaction entity) {
		assertTransactionNotInClosedPeriod(entity);
	}

	@Override
	public void onUpdating(AccountingTransaction entity) {
		assertTransactionNotInClosedPeriod(entity);
	}

	@Override
	public void onUpdated(AccountingTransaction entity) {
		assertTransactionNotInClosedPeriod(entity);
	}

	@Override
	public void onDeleted(AccountingTransaction entity) {
		assertTransactionNotInClosedPeriod(entity);
	}

	/**
	 * Static, so other code can run the same closed-period check without a listener instance.
	 */
	public static void assertTransactionNotInClosedPeriod(AccountingTransaction entity) {
		AccountingTransactionPeriodCheckerAccessor.get().assertNotInClosedPeriod(entity);
	}

	@Override
	public void initialize() {
		// Until this runs, no event reaches the listener, so no check happens.
		em.addListener(AccountingTransaction.class, this);
	}
}
