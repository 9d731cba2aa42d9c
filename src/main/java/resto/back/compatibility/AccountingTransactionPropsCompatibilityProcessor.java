/*
 * Before a replicated accounting transaction is saved or updated, this code sets its secondary
 * date itself, so the incoming value is never kept. A transaction not found locally gets the date
 * from its created info. One already stored keeps the secondary date it has locally. The entity
 * manager given to the constructor is used only to look up the stored copy by id.
 */
package resto.back.compatibility;

import org.jetbrains.annotations.NotNull;

import resto.back.accounting.AccountingTransaction;
import resto.db.EntityManager;
import resto.replication.ReplicationContext;
import resto.replication.processor.AbstractDataProcessor;

public class AccountingTransactionPropsCompatibilityProcessor extends AbstractDataProcessor<AccountingTransaction> {
    private final EntityManager entityManager;

    public AccountingTransactionPropsCompatibilityProcessor(EntityManager entityManager) {
        super(AccountingTransaction.class);
        this.entityManager = entityManager;
    }

    @Override
    public void beforeEntitySavingOrUpdating(@NotNull AccountingTransaction incomingAccountingTransaction,
                                             ReplicationContext replicationContext) {
        super.beforeEntitySavingOrUpdating(incomingAccountingTransaction, replicationContext);

        // The lookup by the incoming id picks the branch below, and a null result is treated as a
        // new transaction.
        AccountingTransaction originalAccountingTransaction
                = entityManager.get(AccountingTransaction.class, incomingAccountingTransaction.getId());

        if (originalAccountingTransaction == null) {
            //Если сохраняем новую аккаунтинг-транзакцию, то проставляем ей вторичную дату, равную дате создания.
            incomingAccountingTransaction.setDateSecondary(incomingAccountingTransaction.getCreatedInfo().getDate());
        } else {
            //Если целевая транзакция уже есть, заменяем поле датой из целевой аккаунтинг-транзакции.
            incomingAccountingTransaction.setDateSecondary(originalAccountingTransaction.getDateSecondary());
        }
    }

    @Override
    public String getChangeId() {
        return "AccountingTransactionPropsCompatibilityProcessor";
    }
}
