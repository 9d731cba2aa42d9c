/*
 * Hibernate entity stored in the CafeSessionTransaction hierarchy under discriminator "CT".
 * Besides the inherited accounts, sum and counteragents, it can point to the attendance entry or
 * schedule item that caused it. getCauseEntityId picks one cause id from these links and the
 * inherited document and session ids, in a fixed precedence. The static Property constants name
 * the query paths for the two links and the counteragent.
 */
package resto.back.employees;

import java.math.BigDecimal;
import java.util.Date;

import javax.persistence.DiscriminatorValue;
import javax.persistence.Entity;
import javax.persistence.Inheritance;
import javax.persistence.ManyToOne;

import org.hibernate.annotations.AccessType;
import org.jetbrains.annotations.Nullable;

import resto.back.accounting.Account;
import resto.back.accounting.CafeSessionTransaction;
import resto.back.accounting.TransactionType;
import resto.core.EntityUtil;
import resto.db.ConstructorWithoutArgs;
import resto.db.DefaultNull;
import resto.db.Guid;
import resto.db.hibernate.Property;
import resto.front.ICafeSession;
import resto.front.User;
import resto.front.card.AuthData;
import resto.utils.collect.CollectionsUtil;

/**
 * Транзакция с контрагентом. Используется для записи в транзакцию ссылки на посещение или смену, как "причину" появления
 * этой транзакции.
 */
@Entity
@AccessType( "field" )
@Inheritance
@DiscriminatorValue("CT")
public class CounteragentTransaction extends CafeSessionTransaction {
	public static final Property<Guid> ATTENDANCE_ENTRY_ID	= new Property( "attendanceEntry.id" );
	public static final Property<Guid> SCHEDULE_ITEM_ID	= new Property( "scheduleItem.id" );
	/**
	 * The counteragent path resolves to the source counteragent, matching getCounteragent.
	 */
	public static final Property<User> COUNTERAGENT	    = new Property( FROM.getCounteragent() );

    @DefaultNull
	@ManyToOne
	private	@Nullable EmployeeAttendanceEntry attendanceEntry = null;
	
	@ManyToOne
    @DefaultNull
	private	@Nullable EmployeeScheduleItem scheduleItem;
	
	@ConstructorWithoutArgs( publicInSharp = true )
	protected CounteragentTransaction()
	{
		super();
	}

    /**
     * The arguments are reordered for the superclass constructor, which takes type before the
     * accounts and sum before the counteragents, so check the positions when changing either
     * signature.
     */
    public CounteragentTransaction( Date date, User counteragentFrom, Account accountFrom, Account accountTo,
            @Nullable User counteragentTo, BigDecimal sum, TransactionType type, @Nullable ICafeSession session, User cashier,
            AuthData auth, @Nullable Guid causeEventId )
	{
		super( date, type, accountFrom, accountTo, sum, counteragentFrom, counteragentTo, cashier, session, auth, causeEventId );
	}

	public User getCounteragent() {
		return getCounteragentFrom();
	}

	/**
	 * @return посещение, к которому относится транзакция, либо {@code null}, если таковая отсутствует.
	 */
    @Nullable
	public EmployeeAttendanceEntry getAttendanceEntry()
	{
		return attendanceEntry;
	}

	public void setAttendanceEntry( @Nullable EmployeeAttendanceEntry attendanceEntry ) {
		this.attendanceEntry = attendanceEntry;
	}

	/**
	 * @return смена, к которой относится транзакция, либо {@code null}, если таковая отсутствует.
	 */
    @Nullable
	public EmployeeScheduleItem getScheduleItem() {
		return scheduleItem;
	}

	public void setScheduleItem( @Nullable EmployeeScheduleItem scheduleItem ) {
		this.scheduleItem = scheduleItem;
	}

	/**
	 * Returns the first non-null value in this order: schedule item id, attendance entry id,
	 * document id, session id. A transaction linked to both a shift and an attendance entry
	 * reports the shift's id.
	 */
	@Override
	public Guid getCauseEntityId() {
		return CollectionsUtil.firstNotNull( EntityUtil.getIdSafe( scheduleItem ), EntityUtil.getIdSafe( attendanceEntry ), getDocumentId(), getSessionId() );
	}

}
