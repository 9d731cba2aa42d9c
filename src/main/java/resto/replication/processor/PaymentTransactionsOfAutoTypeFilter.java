/*
 * Keeps some accounting transactions out of replication. A service payment or invoice payment is
 * left out when it has a source counteragent and its source account is the cafe's
 * money-given-on-account account. All other transactions are replicated.
 */
package resto.replication.processor;

import org.jetbrains.annotations.NotNull;

import resto.back.accounting.AccountingTransaction;
import resto.back.accounting.TransactionType;
import resto.front.CafeSetup;

public class PaymentTransactionsOfAutoTypeFilter extends AbstractDataProcessor<AccountingTransaction>{
    protected PaymentTransactionsOfAutoTypeFilter() {
        super(AccountingTransaction.class);
    }

    /**
     * The account comparison runs only after the type and counteragent checks pass, because &&
     * short-circuits.
     */
    @Override
    public boolean isReplicatable(@NotNull AccountingTransaction at) {
        //Исключаем проводки дотационной выручки и оплаты по счету с контрагентом, если счёт-источник - деньги, выданные под отчёт.
        return !(((at.getType() == TransactionType.INCOMING_SERVICE_PAYMENT || at.getType() == TransactionType.INVOICE_PAYMENT) && at.getCounteragentFrom() != null) &&
                at.getAccountFrom().equals(CafeSetup.getCafe().getAccounts().getMoneyGivenOnAccount()));
    }

    @Override
    public String getChangeId() {
        return "PaymentTransactionsOfAutoTypeFilter";
    }
}
