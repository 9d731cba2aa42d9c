/*
 * Base entity for transactions posted from a cash-register session. The constructor passes dates,
 * accounts, counteragents and sum to the parent as TransactionSettings, with session id and number
 * taken from the session when one is given. It then stores the cashier, authentication data and
 * the id of the command event behind the operation. getCauseEntityId reports the most specific
 * cause available.
 */
package resto.back.accounting;

import java.math.BigDecimal;
import java.util.Date;

import javax.persistence.Column;
import javax.persistence.Embedded;
import javax.persistence.Entity;
import javax.persistence.Inheritance;

import org.hibernate.annotations.AccessType;
import org.hibernate.annotations.Type;
import org.jetbrains.annotations.Nullable;

import resto.db.Guid;
import resto.db.ObsoleteFields;
import resto.front.ICafeSession;
import resto.front.User;
import resto.front.card.AuthData;
import resto.utils.collect.CollectionsUtil;

/**
 * Суперкласс для всех транзакций, вызываемых из сеанса работы на кассе.
 */
@Entity
@AccessType("field")
@Inheritance
@ObsoleteFields("causeEvent")
public abstract class CafeSessionTransaction extends AccountingTransaction {
    /**
     * Идентификатор командного события, вызвавшего операцию.
     */
    @Type(type = "resto.db.hibernate.type.GuidType")
    @Column(name = "causeEvent_id")
    protected Guid causeEventId;
    /**
     * Пользователь, выполнивший операцию.
     */
    @Type(type = "resto.db.hibernate.type.ReferenceEntityType")
    private User cashier;
    /**
     * Данные аутентификации.
     */
    @Embedded
    private AuthData auth;

    /**
     * Для стандартного создания.
     */
    protected CafeSessionTransaction() {
    }

    protected CafeSessionTransaction(Date date, TransactionType type,
                                     Account accountFrom, Account accountTo, BigDecimal sum,
                                     @Nullable User counteragentFrom, @Nullable User counteragentTo,
                                     User cashier,
                                     @Nullable ICafeSession session, AuthData auth,
                                     @Nullable Guid causeEventId) {
        // With a null session both sessionId and num are null; otherwise num is the session number
        // as text, for example 42 becomes "42".
        super(new TransactionSettings(
                        date,
                        type,
                        new AccountingTransactionPart(accountFrom, counteragentFrom),
                        new AccountingTransactionPart(accountTo, counteragentTo),
                        sum)
                .sessionId(session != null ? session.getId() : null)
                .num(session != null ? String.valueOf(session.getNumber()) : null));

        this.cashier = cashier;
        this.auth = auth;
        this.causeEventId = causeEventId;
    }

    public User getCashier() {
        return cashier;
    }

    public AuthData getAuth() {
        return auth;
    }

    @Override
    public Guid getCauseEntityId() {
        // Priority is document id, then cause event id, then session id; the first non-null one
        // wins.
        return CollectionsUtil.firstNotNull(
                getDocumentId(),
                getEventId(),
                getSessionId()
        );
    }

    public Guid getEventId() {
        return causeEventId;
    }

    public String getDetailsString() {
        // Never returns null: a missing comment yields an empty string.
        return comment == null ? "" : comment;
    }

    public StringBuilder appendComment(StringBuilder sb) {
        return appendComment(sb, comment);
    }

    /**
     * A null or empty comment leaves the builder unchanged; otherwise it appends, for example, `:
     * "late order"`. The same builder is returned so calls can be chained.
     */
    public static StringBuilder appendComment(StringBuilder sb, String comment) {
        if(comment != null && !comment.isEmpty()) {
            sb.append(": \"").append(comment).append('\"');
        }
        return sb;
    }

    public void setCauseEventId(Guid causeEventId) {
        this.causeEventId = causeEventId;
    }

    public void setCashier(User cashier) {
        this.cashier = cashier;
    }

    public void setAuth(AuthData auth) {
        this.auth = auth;
    }
}
