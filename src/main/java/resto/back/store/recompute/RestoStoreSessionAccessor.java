package resto.back.store.recompute;

import java.util.Date;

import net.jcip.annotations.ThreadSafe;

import org.jetbrains.annotations.Nullable;

import resto.RestoException;
import resto.back.accounting.Account;
import resto.back.accounting.AccountingTransaction;
import resto.back.store.Product;
import resto.back.store.Store;
import resto.db.AbstractObjectEventListener;
import resto.db.EntityManager;
import resto.db.TransactionLocal;
import resto.utils.log4j.RestoLogger;

/**
 * Реализация {@link AbstractStoreSessionAccessor}, которая может
 * взаимодействовать с persistence-слоем resto через {@link EntityManager}.
 */
@ThreadSafe
public class RestoStoreSessionAccessor extends AbstractStoreSessionAccessor {

    private static final RestoLogger LOG = RestoLogger.getLogger();

    /**
     * Сессия пересчета в каждой транзакции своя,
     * поэтому размещаем её в {@link TransactionLocal транзакционной локальной переменной}.
     */
    private final TransactionLocal<StoreSession> txLocalSession;

    private final EntityManager entityManager;

    public RestoStoreSessionAccessor(final EntityManager entityManager) {
        // Each transaction gets its own session slot, so concurrent transactions never see one
        // another's session.
        txLocalSession = entityManager.newTransactionLocal("RestoStoreSessionAccessor.txLocalSession");

        // подписываемся на события транзакций
        this.entityManager = entityManager;
        // Every accounting transaction event, whatever its kind, is passed on to the store session
        // check.
        entityManager.addListener(AccountingTransaction.class, new AbstractObjectEventListener<AccountingTransaction>() {
            @Override
            protected void onAny(AccountingTransaction entity) {
                fireBalanceChanged(entity);
            }
        });
    }

    @Override
    public boolean isOpened() {
        // A session left in the slot outside a transaction does not count as opened.
        return entityManager.isInsideTransaction() && super.isOpened();
    }

    /**
     * Вызывается при любом событии транзакции бухгалтерии.
     * Проверяет, нужно ли сообщить об изменении в {@link StoreSession сессию пересчета}.
     */
    private void fireBalanceChanged(AccountingTransaction transaction) {
        if (LOG.isTraceEnabled()) LOG.trace(String.format("fireBalanceChanged(%s)", transaction));
        // Both sides of a posting are checked, since either the source or the target account may
        // be a store.
        fireBalanceChanged(transaction.getDate(), transaction.getAccountFrom(), transaction.getProductFrom());
        fireBalanceChanged(transaction.getDate(), transaction.getAccountTo(), transaction.getProductTo());
    }

    /**
     * Проверяет, является ли счет счётом склада и имеет ли проводка продукт и если все так, сигналит об этом сессии.
     */
    private void fireBalanceChanged(Date date, Account account, Product product) {
        // Postings without a product, or on accounts that are not stores, do not affect store
        // balances and are ignored.
        if ( account.isStore() && product != null ) {
            if (!isOpened()) {
                // Store balances must not change while no recompute session is open; the change is
                // refused instead of being lost.
                throw RestoException.format("Trying to change store transaction on closed storeSession.");
            }

            get().onBalanceChanged(date, (Store) account, product);
        }
    }

    @Nullable
    @Override
    protected StoreSession getSession() {
        return txLocalSession.get();
    }

    @Override
    protected void setSession(@Nullable StoreSession session) {
        txLocalSession.set(session);
    }

    @Override
    public void flushChanges() {
        // Pending entity events are delivered first, so balance changes they raise reach the
        // session before it flushes.
        entityManager.flushToListeners();
        super.flushChanges();
    }
}
