/*
 * Keeps an in-memory index of cash register tokens keyed by their register's id, registered with
 * the entity manager when this object is built. Callers fetch a register's token through it, and a
 * token found to be invalid is marked deleted on lookup.
 */
package resto.devices;

import com.google.common.collect.Ordering;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.db.AbstractMemoryEntityManager;
import resto.db.Entity;
import resto.db.Guid;
import resto.index.DefaultIndexedView;
import resto.index.IndexHashingStrategy;

public class CashRegisterTokensDao {
    @NotNull
    private final AbstractMemoryEntityManager entityManager;
    private final DefaultIndexedView<CashRegisterToken, Guid, Guid, Guid> tokensByCashRegisters;

    public CashRegisterTokensDao(@NotNull final AbstractMemoryEntityManager entityManager) {
        // The key is the token's register id; the filter admits only non-null tokens that are not
        // deleted, and entries are ordered by token id.
        this.tokensByCashRegisters = new DefaultIndexedView("CashRegisterToken_cashRegister", (token) -> {
                return ((CashRegisterToken)token).getCashRegister().getId();
            }, IndexHashingStrategy.EQUALITY_NOTNULL, (token) -> {
                return token != null && !((CashRegisterToken)token).isDeleted();
            }, Entity.FUNCTION_ID, Ordering.natural(), Entity.FUNCTION_ID, Ordering.natural(), true);
        this.entityManager = entityManager;
        entityManager.addIndexedView(CashRegisterToken.class, this.tokensByCashRegisters);
    }

    @Nullable
    public CashRegisterToken tryGetTokenDeleteIfExpired(@NotNull final CashRegister cashRegister) {
        // Looks up the single token indexed under this register's id.
        CashRegisterToken token = this.tokensByCashRegisters.getUniqueElement(cashRegister.getId());
        // The caller gets null both when no token exists and when the found one was invalid and
        // has just been marked deleted.
        if (token != null && !token.isValid()) {
            token.markAsDeleted();
            return null;
        } else {
            return token;
        }
    }

    DefaultIndexedView<CashRegisterToken, Guid, Guid, Guid> getTokensByCashRegisters() {
        return this.tokensByCashRegisters;
    }
}
