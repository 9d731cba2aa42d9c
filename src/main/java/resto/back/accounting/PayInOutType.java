/*
 * Describes one kind of cash pay-in or pay-out as a cached, persisted entity with a localizable
 * name. It records the account and optional chief account it posts to, the counteragent kind, the
 * transaction type, an optional cash-flow category and conception, a transaction limit, a comment
 * and two front-side flags. getEventType turns the transaction type into the user action event to
 * raise. getTransactionComment builds the text for a posted transaction from the entity name and
 * the user's own comment.
 */
package resto.back.accounting;

import java.math.BigDecimal;

import org.jetbrains.annotations.Nullable;

import resto.RestoException;
import resto.config.Conception;
import resto.db.DefaultBool;
import resto.db.DefaultNull;
import resto.db.DefaultString;
import resto.db.Guid;
import resto.db.LocalizableNamePersistedEntity;
import resto.db.RootCachedEntity;
import resto.db.Updatable;
import resto.db.loaders.PersistedEntityLoader;
import resto.event.UserActionEventType;
import resto.localization.LocalizedMessages;

/**
 * Классификатор внесений/выплат
 */
@RootCachedEntity(loader = PersistedEntityLoader.class)
public class PayInOutType extends LocalizableNamePersistedEntity {
	/**
	 * Neither public constructor sets this, so it stays null until setChiefAccount is called.
	 */
	@Updatable
	@DefaultNull
	@Nullable
	private Account chiefAccount;

	@Updatable
	private Account account;

	/** Вид контрагента */
	@Updatable
	private CounteragentType counteragentType;

	/** Тип транзакции */
	@Updatable
	private TransactionType type;

	/** Категория для учета в ДДС (может быть не задано) */
	@Updatable
	@DefaultNull
	@Nullable
	private CashFlowCategory cashFlowCategory;

	@Updatable
	@DefaultNull
	@Nullable
	private Conception conception;

	/** Лимит транзакции */
	@Updatable
	private BigDecimal limit;

    @Updatable
    @DefaultString("")
	private String comment;

	@Updatable
	private Boolean mandatoryFrontComment;

	/**
	 * Starts true through both the initializer and the DefaultBool annotation, and neither public
	 * constructor changes it.
	 */
	@Updatable
	@DefaultBool(true)
	private boolean hideInFront = true;

	protected PayInOutType() {
	}
	
	/**
	 * Leaves chiefAccount, cashFlowCategory and conception null and hideInFront true. The two
	 * public constructors differ only in passing a plain name or a LocalizedMessages key to the
	 * superclass.
	 */
	public PayInOutType(Guid id, String name, Account account, CounteragentType counteragentType, TransactionType type, BigDecimal limit, String comment, Boolean mandatoryFrontComment) {
		super(id, name);
		this.account = account;
		this.counteragentType = counteragentType;
		this.type = type;
		this.limit = limit;
		this.comment = comment;
		this.mandatoryFrontComment = mandatoryFrontComment;
	}
	
	public PayInOutType(Guid id, LocalizedMessages resourceId, Account account, CounteragentType counteragentType, TransactionType type, BigDecimal limit, String comment, Boolean mandatoryFrontComment) {
		super(id, resourceId);
		this.account = account;
		this.counteragentType = counteragentType;
		this.type = type;
		this.limit = limit;
		this.comment = comment;
		this.mandatoryFrontComment = mandatoryFrontComment;
	}

	public BigDecimal getLimit() {
		return limit;
	}

	/**
	 * Не забыть сохранить сделанные изменения
	 */
	public void setLimit(BigDecimal limit) {
		this.limit = limit;
	}

	public TransactionType getTransactionType() {
		return type;
	}

	/**
	 * PAYIN gives PAY_IN, and both PAYOUT and PAY_COLLECTION give PAY_OUT. Any other type,
	 * including a null one, fails both comparisons and reaches the RestoException.
	 */
	public UserActionEventType getEventType() {
		if (type == TransactionType.PAYIN) {
			return UserActionEventType.PAY_IN;
		} else if (type == TransactionType.PAYOUT || type == TransactionType.PAY_COLLECTION) {
			return UserActionEventType.PAY_OUT;
		}
		throw RestoException.format("Type %s isn't valid for pay in our out", type);
	}


	@Nullable
	public Account getChiefAccount() {
		return chiefAccount;
	}

	public void setChiefAccount(@Nullable Account chiefAccount) {
		this.chiefAccount = chiefAccount;
	}

    public Account getAccount() {
        return account;
    }

    public void setAccount(Account account) {
        this.account = account;
    }

    public String getComment() {
		return comment;
	}

	public void setComment(String comment) {
		this.comment = comment;
	}

	@Override
	protected String toStringOverride() {
		return String.format("%s{name=%s, limit=%s}", this.getClass().getSimpleName(), getName(), limit);
	}

    public CounteragentType getCounteragentType() {
        return counteragentType;
    }

    /**
     * The result always starts with the entity name. CafeSessionTransaction.appendComment decides
     * how userComment is joined on, and whether a null or empty one adds anything.
     */
    public String getTransactionComment(String userComment) {
    	StringBuilder transactionComment = new StringBuilder();
    	transactionComment.append(getName());
		CafeSessionTransaction.appendComment(transactionComment, userComment);
		return transactionComment.toString();
	}

	public Boolean getMandatoryFrontComment() {
		return mandatoryFrontComment;
	}

	public void setMandatoryFrontComment(Boolean mandatoryFrontComment) {
		this.mandatoryFrontComment = mandatoryFrontComment;
	}

	@Nullable
	public CashFlowCategory getCashFlowCategory() {
		return cashFlowCategory;
	}

	public void setCashFlowCategory(@Nullable CashFlowCategory cashFlowCategory) {
		this.cashFlowCategory = cashFlowCategory;
	}

	@Nullable
	public Conception getConception() {
		return conception;
	}

	/**
	 * Unlike the other setters, this one brackets the assignment with updating() and update().
	 */
	public void setConception(@Nullable Conception conception) {
		updating();
		this.conception = conception;
		update();
	}

	public boolean isHideInFront() {
		return hideInFront;
	}

	public void setHideInFront(boolean hideInFront) {
		this.hideInFront = hideInFront;
	}
}
