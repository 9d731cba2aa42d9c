/*
 * Persisted user-action event that records the close of a cash-register session: register and
 * fiscal identifiers, tax codes, open, close and accept timestamps, the users involved and a set
 * of cash totals. It is stored under discriminator "CSE" with an index on openDate, and the
 * Property constants expose field names to criteria queries. Open and closed state is derived only
 * from the two dates, not from sessionStatus. getSessionId depends on a session reachable through
 * the superclass and throws when there is none. The rest is plain state set and read through
 * accessors, with the date setters routing through DateUtils.copyDate.
 */
package resto.back.sales;

import java.math.BigDecimal;
import java.util.Date;

import javax.persistence.DiscriminatorValue;
import javax.persistence.Entity;
import javax.persistence.Inheritance;

import org.hibernate.annotations.AccessType;
import org.hibernate.annotations.Type;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.RestoException;
import resto.back.sales.dao.LoadedCloseSessionEvents;
import resto.config.Conception;
import resto.config.PointOfSale;
import resto.db.ConstructorWithoutArgs;
import resto.db.DefaultNull;
import resto.db.DependsOn;
import resto.db.FrontSourceEntity;
import resto.db.Guid;
import resto.db.RootCachedEntity;
import resto.db.TableIndex;
import resto.db.TableIndexes;
import resto.db.hibernate.ComparableProperty;
import resto.db.hibernate.Property;
import resto.devices.Terminal;
import resto.event.UserActionEvent;
import resto.event.UserActionEventType;
import resto.front.CafeSessionProperties;
import resto.front.ICafeSession;
import resto.front.User;
import resto.utils.DateInterval;
import resto.utils.DateUtils;
import resto.utils.WithDateInterval;

/**
 * Событие закрытия сессии
 * 
 */
@Entity
@AccessType("field")
@Inheritance
@DiscriminatorValue("CSE")
@RootCachedEntity(loader=LoadedCloseSessionEvents.CloseSessionEventsLoader.class)
@TableIndexes(@TableIndex(columnNames = "openDate"))
@DependsOn(OrderPaymentEvent.class)
@FrontSourceEntity(override = {
	"      date ? calculateOperationalDayForDate(event.getOpenDate())",
	"conception ? FrontUpdateService#updateSessionConception()"
})
public class CloseSessionEvent extends UserActionEvent implements WithDateInterval {

	// String name of the openDate field, the same name used by the TableIndex on this entity;
	// protected so subclasses can refer to it.
	protected static final String FIELD_OPEN_DATE = "openDate";

	// Each constant carries a field name as a string that matches a field below, so renaming one
	// of those fields means changing the matching string here too.
	public static final ComparableProperty<Integer> CASHREGISTER_NUMBER = new ComparableProperty<>("cashRegNumber");
	public static final ComparableProperty<Date> CLOSE_DATE = new ComparableProperty<>("closeDate");
	public static final ComparableProperty<Date> OPEN_DATE = new ComparableProperty<>("openDate");
	public static final Property<Conception> CONCEPTION = new Property<>("conception");
	public static final Property<PointOfSale> POINT_OF_SALE = new Property<>("pointOfSale");

	// sessionNumber and cashRegNumber are primitives and read as 0 until set, while fiscalNumber
	// is an Integer that stays null until set.
	private int sessionNumber;
	private Integer fiscalNumber;
	private int cashRegNumber;
	private String cashRegSerial;
	@DefaultNull
	@Nullable
	private String taxpayerIdNumber;
	@DefaultNull
	@Nullable
	private String accountingReasonCode;
	private Date openDate;
	@Nullable	
	private Date closeDate;
	@Nullable	
	private Date acceptDate;
	@Type(type = "resto.db.hibernate.type.ReferenceEntityType")
	private User manager;
	@Type(type = "resto.db.hibernate.type.ReferenceEntityType")
	private User responsibleUser;

	// The money totals have no initializer, so each reads as null until its setter is called; code
	// that adds them up has to allow for that.
	private BigDecimal sessionStartCash;
	private BigDecimal payOrders;
	private BigDecimal sumWriteoffOrders;
	private BigDecimal salesCash;
	private BigDecimal salesCredit;
	private BigDecimal salesCard;
	private BigDecimal payIn;
	private BigDecimal payOut;
	private BigDecimal payIncome;
	private BigDecimal cashRemain;
	private BigDecimal cashDiff;

	// A new event starts as UNACCEPTED, and only setSessionStatus changes it; the date-based
	// isOpen and isClosed do not consult it.
	private ClosedSessionStatus sessionStatus = ClosedSessionStatus.UNACCEPTED;
	@DefaultNull
	@Type(type = "resto.db.hibernate.type.ReferenceEntityType")
	private Conception conception;
	@DefaultNull
	@Type(type = "resto.db.hibernate.type.ReferenceEntityType")
	private PointOfSale pointOfSale;

	// Builds a SESSION_CLOSE event from a date alone, passing null as the third superclass
	// argument, whereas the other constructor also supplies initiator, terminal and session.
	public CloseSessionEvent(final Date eventDate) {
		super(eventDate, UserActionEventType.SESSION_CLOSE, null);
	}

	public CloseSessionEvent(final Date eventDate, final User initiator,
			final Terminal terminal, final ICafeSession session) {
		super(eventDate, UserActionEventType.SESSION_CLOSE, initiator, terminal, session);
	}

	// Protected no-argument constructor used when the entity is loaded from storage rather than
	// created by code.
	@ConstructorWithoutArgs(publicInSharp = true)
	protected CloseSessionEvent() {
	}

	public void setSessionNumber(final int number) {
		sessionNumber = number;
	}

	public int getSessionNumber() {
		return sessionNumber;
	}

	public Integer getFiscalNumber() {
		return fiscalNumber;
	}

	public void setFiscalNumber(final Integer fiscalNumber) {
		this.fiscalNumber = fiscalNumber;
	}

	public ClosedSessionStatus getSessionStatus() {
		return sessionStatus;
	}

	public void setSessionStatus(final ClosedSessionStatus sessionStatus) {
		this.sessionStatus = sessionStatus;
	}

	public int getCashRegNumber() {
		return cashRegNumber;
	}

	public void setCashRegNumber(int cashRegNumber) {
		this.cashRegNumber = cashRegNumber;
	}

	public String getCashRegSerial() {
		return cashRegSerial;
	}

	public void setCashRegSerial(String cashRegSerial) {
		this.cashRegSerial = cashRegSerial;
	}

	@Nullable
	public String getTaxpayerIdNumber() {
		return taxpayerIdNumber;
	}

	public void setTaxpayerIdNumber(@Nullable String taxpayerIdNumber) {
		this.taxpayerIdNumber = taxpayerIdNumber;
	}

	@Nullable
	public String getAccountingReasonCode() {
		return accountingReasonCode;
	}

	public void setAccountingReasonCode(@Nullable final String accountingReasonCode) {
		this.accountingReasonCode = accountingReasonCode;
	}

	public Date getOpenDate() {
		return openDate;
	}

	public void setOpenDate(final Date openDate) {
		// The value goes through DateUtils.copyDate instead of being assigned directly, the same
		// way setCloseDate and setAcceptDate handle their dates.
		this.openDate = DateUtils.copyDate(openDate);
	}

	/**
	 * Дата и время закрытия сессии, либо null, если сессия ещё не закрыта.
	 * @return дата и время закрытия сессии
	 */
	@Nullable
	public Date getCloseDate() {
		return closeDate;
	}

	public void setCloseDate(@Nullable final Date closeDate) {
		this.closeDate = DateUtils.copyDate(closeDate);
	}

	@NotNull
	@Override
	public DateInterval getDateInterval() {
		// The interval is built anew on each call from the current fields; while the session is
		// still open closeDate is null, so the interval is given a null end.
		return new DateInterval(openDate, closeDate);
	}

	@Nullable
	public Date getAcceptDate() {
		return acceptDate;
	}

	public void setAcceptDate(@Nullable final Date acceptDate) {
		this.acceptDate = DateUtils.copyDate(acceptDate);
	}

	public User getManager() {
		return manager;
	}

	public void setManager(User closer) {
		this.manager = closer;
	}

	public User getResponsibleUser() {
		return responsibleUser;
	}

	public void setResponsibleUser(final User responsibleUser) {
		this.responsibleUser = responsibleUser;
	}

	public BigDecimal getSessionStartCash() {
		return sessionStartCash;
	}

	public void setSessionStartCash(BigDecimal sessionStartCash) {
		this.sessionStartCash = sessionStartCash;
	}

	public BigDecimal getPayIn() {
		return payIn;
	}

	public void setPayIn(final BigDecimal payIn) {
		this.payIn = payIn;
	}

	public BigDecimal getPayOut() {
		return payOut;
	}

	public void setPayOut(final BigDecimal payOut) {
		this.payOut = payOut;
	}

	/**
	 * Сумма выручки за сессию.
	 * 
	 * @return сумма выручки
	 */
	public BigDecimal getPayIncome() {
		return payIncome;
	}

	public void setPayIncome(final BigDecimal payIncome) {
		this.payIncome = payIncome;
	}

	public BigDecimal getCashRemain() {
		return cashRemain;
	}

	public void setCashRemain(final BigDecimal cashRemain) {
		this.cashRemain = cashRemain;
	}

	/**
	 * Разница между расчетным и фактическим значением наличных.
	 * 
	 * @return Расчетная разность.
	 */
	public BigDecimal getCashDiff() {
		return cashDiff;
	}

	public void setCashDiff(final BigDecimal cashDiff) {
		this.cashDiff = cashDiff;
	}

	public BigDecimal getPayOrders() {
		return payOrders;
	}

	public void setPayOrders(BigDecimal payAmounts) {
		this.payOrders = payAmounts;
	}

	public BigDecimal getSumWriteoffOrders() {
		return sumWriteoffOrders;
	}

	public void setSumWriteoffOrders(BigDecimal sumWriteoffAmounts) {
		this.sumWriteoffOrders = sumWriteoffAmounts;
	}

	public BigDecimal getSalesCash() {
		return salesCash;
	}

	public void setSalesCash(BigDecimal salesCash) {
		this.salesCash = salesCash;
	}

	public BigDecimal getSalesCredit() {
		return salesCredit;
	}

	public void setSalesCredit(BigDecimal salesCredit) {
		this.salesCredit = salesCredit;
	}

	public BigDecimal getSalesCard() {
		return salesCard;
	}

	public void setSalesCard(BigDecimal salesCard) {
		this.salesCard = salesCard;
	}

	@Nullable
	public Conception getConception() {
		return conception;
	}

	public void setConception(Conception conception) {
		this.conception = conception;
	}

	@Nullable
	public PointOfSale getPointOfSale() {
		return pointOfSale;
	}

	public void setPointOfSale(PointOfSale pointOfSale) {
		this.pointOfSale = pointOfSale;
	}

	// Result comes from the dates alone: openDate set and closeDate null gives true; any closeDate
	// gives false here and true in isClosed; with both dates null neither method returns true.
	public boolean isOpen() {
		return openDate != null && closeDate == null;
	}

	public boolean isClosed() {
		return closeDate != null;
	}

	@NotNull
	@Override
	public Guid getSessionId() {
		// The id is read from the session reached through getSession; when that is null a
		// RestoException naming this event is thrown, so the NotNull result never degrades to
		// null.
		CafeSessionProperties session = getSession();

		if (session == null) {
			throw RestoException.format("Null session in %s", this);
		}

		return session.getId();
	}
}
