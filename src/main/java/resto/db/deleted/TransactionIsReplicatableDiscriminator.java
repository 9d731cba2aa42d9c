package resto.db.deleted;

import org.jetbrains.annotations.NotNull;

import resto.back.accounting.AccountingTransaction;

/**
 * Определяет, подлежит ли проводка распределению. Используется в
 * {@link DeletedEntityCreator#createDeletedEntityIfNeeded(resto.db.CachedEntity)}
 */
public interface TransactionIsReplicatableDiscriminator {
    /**
     * False keeps the deletion of this transaction out of the deleted-entity table.
     */
    boolean isReplicatable(@NotNull final AccountingTransaction transaction);
}
