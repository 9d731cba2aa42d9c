/*
 * Editable form of a transaction part: the four setters are overridden only to delegate to the
 * base, and unmodifiable turns it back into a plain AccountingTransactionPart through its
 * constructor.
 */
package resto.back.accounting;

import java.math.BigDecimal;

import resto.back.store.Product;
import resto.front.User;

/**
 * Изменяемая часть бухгалтерской проводки (транзакции).
 */
public class ModifiableAccountingTransactionPart extends AccountingTransactionPart {

    /**
     * Can be created only from an existing part, which is passed to the base constructor.
     */
    protected ModifiableAccountingTransactionPart(final AccountingTransactionPart part) {
        super(part);
    }

    @Override
    public void setAccount(final Account account) {
        super.setAccount(account);
    }

    @Override
    public void setCounteragent(final User counteragent) {
        super.setCounteragent(counteragent);
    }

    @Override
    public void setProduct(final Product product) {
        super.setProduct(product);
    }

    @Override
    public void setAmount(final BigDecimal amount) {
        super.setAmount(amount);
    }

    /**
     * Возвращает неизменяемую копию части проводки (транзакции).
     *
     * @return Неизменяемая часть проводки (транзакции)
     */
    @Override
    public AccountingTransactionPart unmodifiable() {
        return new AccountingTransactionPart(this);
    }
}
