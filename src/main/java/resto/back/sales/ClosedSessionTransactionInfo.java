/*
 * Turns one closed cash-session transaction into a read-only report row tagged with a group. Each
 * of the three public constructors handles one transaction kind: pay-in/out, credit order or card
 * order. Each delegates to the private constructor, which copies the transaction's fields and
 * picks one side of the transfer. The protected no-arg constructor leaves every field null.
 */
package resto.back.sales;

import java.math.BigDecimal;
import java.util.Date;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.back.accounting.Account;
import resto.back.accounting.CafeSessionTransaction;
import resto.back.accounting.CardOrderTransaction;
import resto.back.accounting.CashFlowCategory;
import resto.back.accounting.CreditOrderTransaction;
import resto.back.accounting.TransactionType;
import resto.back.employees.PayInOutTransaction;
import resto.chain.corporation.DepartmentEntity;
import resto.db.DataClass;
import resto.db.Guid;
import resto.front.User;
import resto.front.card.AuthData;
import resto.front.payment.PaymentType;

@DataClass
public class ClosedSessionTransactionInfo {

    private final Guid id;

    private final Date date;
    private final Date creationDate;

    /**
     * Fixed by the public constructor that was called; the pay-in/out constructor sets it from the
     * transaction type.
     */
    private final ClosedSessionTransactionGroup group;
    /**
     * Either the source or the target account, as chosen by useAccountFrom, together with the sign
     * of sum.
     */
    private final Account account;
    /**
     * Filled by the pay-in/out and credit constructors from the transaction; the card constructor
     * passes null.
     */
    @Nullable
    private User counteragent;
    /**
     * Only the card constructor passes a payment type; the others leave it null.
     */
    @Nullable
    private PaymentType paymentType;
    private final TransactionType type;
    private final BigDecimal sum;
    private final String comment;

    private final AuthData auth;
    private final Guid causeEventId;
    private final User cashier;

    @Nullable
    private final DepartmentEntity department;
    @Nullable
    private final CashFlowCategory cashFlowCategory;

    /**
     * Leaves every field null, so each getter returns null on an instance built this way.
     */
    protected ClosedSessionTransactionInfo() {
        this.id = null;
        this.date = null;
        this.creationDate = null;
        this.group = null;
        this.account = null;
        this.counteragent = null;
        this.paymentType = null;
        this.type = null;
        this.sum = null;
        this.comment = null;
        this.auth = null;
        this.causeEventId = null;
        this.cashier = null;
        this.department = null;
        this.cashFlowCategory = null;
    }

    /**
     * With useAccountFrom the row shows the outgoing side: accountFrom and the negated sum, so a
     * transfer of 100 gives -100. Otherwise it shows accountTo with the sum as is.
     */
    private ClosedSessionTransactionInfo(ClosedSessionTransactionGroup group, @NotNull CafeSessionTransaction transaction,
                                         boolean useAccountFrom, @Nullable User counteragent, @Nullable PaymentType paymentType) {
        this.id = transaction.getId();
        this.date = transaction.getDate();
        // Stays null when the transaction carries no creation info.
        this.creationDate = transaction.getCreatedInfo() != null ? transaction.getCreatedInfo().getDate() : null;
        this.group = group;
        this.account = useAccountFrom ? transaction.getAccountFrom() : transaction.getAccountTo();
        this.counteragent = counteragent;
        this.paymentType = paymentType;
        this.type = transaction.getType();
        this.sum = useAccountFrom ? transaction.getSum().negate() : transaction.getSum();
        this.comment = transaction.getComment();
        this.auth = transaction.getAuth();
        this.causeEventId = transaction.getEventId();
        this.cashier = transaction.getCashier();
        this.department = transaction.getDepartment();
        this.cashFlowCategory = transaction.getCashFlowCategory();
    }

    /**
     * Uses the accountFrom side, so the sum is negated; the counteragent comes from the
     * transaction and the payment type is null.
     */
    public ClosedSessionTransactionInfo(PayInOutTransaction transaction) {
        // The group is PAYOUT for any non-PAYIN type, whatever the sign of the sum. A PAYIN type
        // gives PAYIN.
        this(transaction.getType() != TransactionType.PAYIN ? ClosedSessionTransactionGroup.PAYOUT : ClosedSessionTransactionGroup.PAYIN, transaction,
                true, transaction.getCounteragent(), null);
    }

    /**
     * Uses the accountTo side with the sum unchanged, and keeps the counteragent but no payment
     * type.
     */
    public ClosedSessionTransactionInfo(CreditOrderTransaction transaction) {
        this(ClosedSessionTransactionGroup.CREDIT, transaction,
                false, transaction.getCounteragent(), null);
    }

    /**
     * Uses the accountTo side with the sum unchanged, and keeps the payment type but no
     * counteragent.
     */
    public ClosedSessionTransactionInfo(CardOrderTransaction transaction) {
        this(ClosedSessionTransactionGroup.CARD, transaction,
                false, null, transaction.getPaymentType());
    }

    public Guid getId() {
        return this.id;
    }

    public Date getDate() {
        return this.date;
    }

    public Date getCreationDate() {
        return this.creationDate;
    }

    public Account getAccount() {
        return this.account;
    }

    @Nullable
    public User getCounteragent() {
        return this.counteragent;
    }

    @Nullable
    public PaymentType getPaymentType() {
        return this.paymentType;
    }

    public TransactionType getType() {
        return this.type;
    }

    public BigDecimal getSum() {
        return this.sum;
    }

    public String getComment() {
        return this.comment;
    }

    public AuthData getAuth() {
        return this.auth;
    }

    public Guid getCauseEventId() {
        return this.causeEventId;
    }

    public User getCashier() {
        return this.cashier;
    }

    public ClosedSessionTransactionGroup getGroup() {
        return this.group;
    }

    @Nullable
    public DepartmentEntity getDepartment() {
        return this.department;
    }

    @Nullable
    public CashFlowCategory getCashFlowCategory() {
        return this.cashFlowCategory;
    }
}
