/*
 * Fills in a missing conception on newly created accounting transactions. initialize() registers a
 * creation listener with the entity manager; until it runs, nothing is marked. On each creation
 * the listener leaves any conception already set untouched. Otherwise it asks evaluateConception,
 * which scans the transaction's parts and copies the conception of an employee counteragent on the
 * employee current liabilities account. When nothing qualifies the conception stays null.
 */
package resto.back.accounting;

import org.jetbrains.annotations.Nullable;

import resto.config.Conception;
import resto.config.Conceptual;
import resto.config.ServerComponent;
import resto.db.AbstractObjectEventListener;
import resto.db.EntityManager;
import resto.front.CafeSetup;
import resto.front.User;

/**
 * Автоматически проставляет концепцию учётным транзакциям при их создании.
 */
public class AutoConceptionMarker implements ServerComponent {

    private final EntityManager entityManager;

    public AutoConceptionMarker(EntityManager entityManager) {
        this.entityManager = entityManager;
    }

    @Override
    public void initialize() {
        entityManager.addListener(AccountingTransaction.class, new AccountingTransactionConceptionMarker());
    }

    private abstract class ConceptionMarker<T extends Conceptual> extends AbstractObjectEventListener<T> {
        @Override
        public void onCreated(T entity) {
            // The base listener's handling runs first, before the conception is examined.
            super.onCreated(entity);
            if(entity.getConception() == null) {
                Conception evaluatedConception = evaluateConception(entity);
                // Null means there was no data to derive a conception, so the entity keeps its
                // null value rather than being assigned one.
                if(evaluatedConception != null) {
                    entity.setConception(evaluatedConception);
                }
            }
        }

        /**
         * Определяет подходящий для этой сущности {@link Conception}
         * @param entity сущность, концепция которой в данный момент не определена
         * @return определенный для сущности Conception или null, если нет данных, чтобы определить его
         */
        @Nullable
        abstract Conception evaluateConception(T entity);
    }

    /**
     * Берёт концепцию у сотрудника-контрагента по счёту текущих обязательств перед сотрудниками.
     */
    private class AccountingTransactionConceptionMarker extends ConceptionMarker<AccountingTransaction> {

        @Nullable
        @Override
        Conception evaluateConception(AccountingTransaction tx) {
            // Read from the current cafe setup on every call, so a changed account setting applies
            // to later transactions.
            Account employeeCurrentLiabilities =
                    CafeSetup.getCafe().getAccounts().getEmployeeCurrentLiabilities();

            // Parts are tried in PartType.values() order, so if both parts qualify, the conception
            // comes from the part declared first.
            for(AccountingTransaction.PartType partType: AccountingTransaction.PartType.values()) {
                AccountingTransactionPart txPart = tx.getPart(partType);
                User counteragent = txPart.getCounteragent();
                // All four conditions must hold: the part's account equals the employee current
                // liabilities account, and the counteragent is present, is an employee and has a
                // conception.
                if(employeeCurrentLiabilities.equals(txPart.getAccount())
                        && counteragent != null
                        && counteragent.isEmployee()
                        && counteragent.getConception() != null) {
                    return counteragent.getConception();
                }
            }
            return null;
        }

    }

}
