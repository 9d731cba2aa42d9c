/*
 * Remote "sessions" service that answers questions about cafe sessions from their close events:
 * whether a session is closed or can be accepted, which transactions belong to it, its
 * closed-session document, and which sessions fall in a date range. Close events come from
 * CloseSessionEventsDao; their open and close dates bound a session, and their department filters
 * out transactions whose salary department differs. Transactions of sessions opened at or after
 * the current period start come from TransactionsDao inside the executor context, other sessions
 * fall back to a criteria query. Saving a closed-session document first rejects a second
 * non-deleted document for the same session, then processes or unprocesses it and reports the
 * session status from its close events.
 */
package resto.back.sales;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import org.hibernate.criterion.Criterion;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.joda.time.LocalDate;

import resto.DisplayableException;
import resto.RestoException;
import resto.back.accounting.CafeSessionTransaction;
import resto.back.accounting.CardOrderTransaction;
import resto.back.accounting.CreditOrderTransaction;
import resto.back.accounting.TransactionType;
import resto.back.accounting.dao.TransactionsDao;
import resto.back.documents.DocumentStatus;
import resto.back.employees.EmployeeHelper;
import resto.back.employees.PayInOutTransaction;
import resto.back.employees.PaymentTable;
import resto.back.sales.dao.CloseSessionEventsDao;
import resto.caller.Arg;
import resto.caller.Op;
import resto.caller.TerminalSessionImpl;
import resto.chain.corporation.DepartmentEntity;
import resto.core.RestoExecutor;
import resto.core.RestoServiceLocator;
import resto.db.EntityManager;
import resto.db.Guid;
import resto.db.Transactional;
import resto.db.hibernate.TypedCriteria;
import resto.front.CafeSessionInfo;
import resto.front.CafeSessionProperties;
import resto.front.CafeSetup;
import resto.front.User;
import resto.index.IntervalCriteria;
import resto.localization.generated.RestoServerResources;
import resto.rpc.RemoteService;
import resto.rpc.UsesDB;
import resto.utils.DateInterval;
import resto.utils.DateUtils;
import resto.utils.log4j.RestoLogger;

@RemoteService(name = "sessions")
public class SessionsService {

	private static final RestoLogger LOG = RestoLogger.getLogger();

	/**
	 * Builds the interval from the event's open date to its close date, using DateUtils.MAX_DATE
	 * while the session has no close date; returns null when the session has no close event at
	 * all.
	 */
	@Nullable
	private static DateInterval getTransactionsInterval(Guid sessionId) {
		CloseSessionEvent event = getCloseEvent(sessionId);
		if (event != null) {
			Date from = event.getOpenDate();
			Date to = event.getCloseDate() != null ? event.getCloseDate() : DateUtils.MAX_DATE;
			return new DateInterval(from, to);
		}
		return null;
	}

	/**
	 * Проверяет, было ли создано событие закрытия сессии
	 *
	 * @param sessionId id сессии, для которой проверяется наличие события закрытия
	 * @return true, если было событие закрытия сессии, false, если не было, либо это еще открытая сессия
	 */
	@Op
	@UsesDB
	public static boolean isClosedEvent(@Arg("sessionId") Guid sessionId) {
		CloseSessionEvent event = getCloseEvent(sessionId);

		if (event == null || event.getCloseDate() == null) {
			return false;
		}

		return true;
	}

	/**
	 * Looked up anew on each call with no caching; convertTransactions calls this once per
	 * matching transaction.
	 */
	@Nullable
	private static CloseSessionEvent getCloseEvent(Guid sessionId) {
		return RestoServiceLocator.get(CloseSessionEventsDao.class).getBySessionId(sessionId);
	}

	/**
	 * Метод возвращает информацию по транзакциям для указанной сессии.
	 * Метод возвращает только данные об обычных транзакциях: проплаты по кредитным картам, списания с карт, выводы и
	 * внесения.
	 * @param sessionId id сессии
	 * @return массив данных по обычным транзакциям
	 * @see {@link ClosedSessionTransactionInfo}
	 */
	@Op
	@UsesDB
	public static Collection<ClosedSessionTransactionInfo> getSessionTransactions(@Arg("sessionId") Guid sessionId) {
		// execNow runs the lookup inside the executor context that
		// getCurrentPeriodSessionTransactions asserts.
		final Collection<CafeSessionTransaction> transactions
				= RestoServiceLocator.get(RestoExecutor.class)
				.execNow(() -> getCurrentPeriodSessionTransactions(sessionId));
		// A null result means the session has no close event or opened before the current period,
		// so every transaction with that session id is loaded by criteria instead.
		return convertTransactions(
				transactions != null
						? transactions
						: TypedCriteria.forClass(CafeSessionTransaction.class).add(CafeSessionTransaction.SESSION_ID.isEqualTo(sessionId)).list(),
				sessionId
		);
	}

	/**
	 * Keeps transactions of the given session once per id, skipping closed prepayments, their
	 * returns and tips, drops those whose salary department differs from the close event's
	 * department, and converts only pay-in/out, credit-order and card-order transactions; for
	 * example a tips transaction plus the same pay-out listed twice yields one info.
	 */
	private static Collection<ClosedSessionTransactionInfo> convertTransactions(@NotNull Collection<CafeSessionTransaction> transactions, Guid sessionId) {
		final PaymentTable paymentTable = RestoServiceLocator.get(PaymentTable.class);
		final ArrayList<ClosedSessionTransactionInfo> result = new ArrayList<>();
		final HashSet<Guid> addedTransactions = new HashSet<>();
		for (CafeSessionTransaction t : transactions) {
			// An id is recorded only after conversion, so a repeated id of an ignored type is
			// checked again but still ignored.
			if (Objects.equals(sessionId, t.getSessionId()) && !addedTransactions.contains(t.getId())
					&& t.getType() != TransactionType.PREPAY_CLOSED
					&& t.getType() != TransactionType.PREPAY_CLOSED_RETURN
					&& t.getType() != TransactionType.TIPS) {
				// With no close event the department check is skipped and the transaction is kept.
				CloseSessionEvent closeSessionEvent = getCloseEvent(sessionId);
				DepartmentEntity salaryDepartment = EmployeeHelper.findSalaryDepartmentForTransaction(paymentTable, t);
				// Objects.equals treats two null departments as equal, so such a transaction is
				// kept.
				if (closeSessionEvent != null && !Objects.equals(closeSessionEvent.getDepartment(), salaryDepartment)) {
					if (LOG.isDebugEnabled()) {
						LOG.debug(String.format("Excluding transaction %s from acceptance of session %s: later it will be moved to %s. Transaction: %s",
								t.getId(), closeSessionEvent.getId(), salaryDepartment, t));
					}
					// транзакция либо будет перенесена в другую смену, либо уже находится в другой смене, не надо ее принимать в этой
					continue;
				}
				if (t instanceof PayInOutTransaction) {
					// выплаты/внесения
					result.add(new ClosedSessionTransactionInfo((PayInOutTransaction) t));
					addedTransactions.add(t.getId());
				} else if (t instanceof CreditOrderTransaction) {
					// проплаты по кредитным картам (за заказ)
					result.add(new ClosedSessionTransactionInfo((CreditOrderTransaction) t));
					addedTransactions.add(t.getId());
				} else if (t instanceof CardOrderTransaction) {
					// списание с карты
					result.add(new ClosedSessionTransactionInfo((CardOrderTransaction) t));
					addedTransactions.add(t.getId());
				}
				// прочие транзакции игнорируем
			}
		}
		return result;
	}

	@Nullable
	private static Collection<CafeSessionTransaction> getCurrentPeriodSessionTransactions(Guid sessionId) {
		// Callers must already be inside the executor context, as getSessionTransactions ensures
		// through execNow; getCurrentPeriodSessionTransactionInfos calls this directly and so
		// passes that requirement on to its own callers.
		RestoServiceLocator.get(RestoExecutor.class).assertInsideContext();
		final DateInterval transactionsInterval = getTransactionsInterval(sessionId);
		final Date periodStartDate = RestoServiceLocator.get(EntityManager.class).getPeriodStartDate();

		// доступно только для сессий текущего периода; если события сессии нет, возвращается null
		return transactionsInterval != null && DateUtils.DATE_NULL_LAST_ORDERING.compare(transactionsInterval.getDateFrom(), periodStartDate) >= 0 ?
				RestoServiceLocator.get(TransactionsDao.class).getBySessionIds(Collections.singleton(sessionId)) :
				null;
	}

	/**
	 * Unlike getSessionTransactions, this gives null instead of falling back when the session is
	 * outside the current period or has no close event.
	 */
	@Nullable
	public static Collection<ClosedSessionTransactionInfo> getCurrentPeriodSessionTransactionInfos(Guid sessionId) {
		final Collection<CafeSessionTransaction> transactions = getCurrentPeriodSessionTransactions(sessionId);
		return transactions != null ? convertTransactions(transactions, sessionId) : null;
	}

	/**
	 * Метод возвращает true, если для сессии с указанным id есть событие закрытия с заполненной датой закрытия.
	 */
	@Op
	public static boolean canAcceptSession(@Arg("sessionId") Guid sessionId) {
		return getTransactionsInterval(sessionId) != null && isClosedEvent(sessionId);
	}

	@Op
	@UsesDB
	public static ClosedSessionDocument getClosedSessionDocument(
			@Arg("session") CafeSessionProperties session) {
		// Only documents not in DELETED status count toward the result.
		final List<ClosedSessionDocument> document = TypedCriteria.forClass(ClosedSessionDocument.class).add(ClosedSessionDocument.SESSION_ID.isEqualTo(session.getId())).add(ClosedSessionDocument.STATUS.isNotEqualTo(DocumentStatus.DELETED)).list();
		// None yields a new document, not persisted here, built from the cafe's other-expense and
		// other-income accounts and the close event's department and conception when an event
		// exists; one is returned as is; more than one is an error.
		switch (document.size()) {
			case 0:
				final CloseSessionEvent event = RestoServiceLocator.get(CloseSessionEventsDao.class).findCloseSessionEvent(session);
				return new ClosedSessionDocument(session,
						CafeSetup.getCafe().getAccounts().getOtherExpense(), null, CafeSetup.getCafe().getAccounts().getOtherIncome(),
						event != null ? event.getDepartment() : null, event != null ? event.getConception() : null);
			case 1:
				return document.get(0);
			default:
				throw RestoException.format("There are more than one processed CloseSessionDocument for session %s: %s", session.getId(), document);
		}
	}

	@Op(waitFlush = true)
	public static ClosedSessionStatus saveClosedSessionDocument(@Arg("document") ClosedSessionDocument document,
			@Arg("withProcessing") boolean withProcessing) {
		// Validation runs before any save, so a duplicate document is rejected before processing
		// starts.
		validateClosedSessionDocumentDuplication(document);
		// User and timestamp come from the current terminal session and are passed to processing
		// or unprocessing.
		final User user = TerminalSessionImpl.get().back().getUserSafe();
		final Date date = TerminalSessionImpl.get().getOperationTimestamp();
		final EntityManager em = RestoServiceLocator.get(EntityManager.class);
		if (withProcessing) {
			document.saveAndProcess(user, date);
		} else {
			document.saveAndUndoProcess(user, date);
		}
		// Reports the status of the first close event for this session that has one, or UNACCEPTED
		// when there is none.
		return em.getAll(CloseSessionEvent.class).stream().filter(cse -> cse.getSessionId().equals(document.getSessionId())).map(CloseSessionEvent::getSessionStatus).filter(Objects::nonNull).findFirst().orElse(ClosedSessionStatus.UNACCEPTED);
	}

	/**
	 * Allows saving a document over itself: an existing non-deleted document with the same id
	 * passes, while one with another id raises a displayable error naming the session number.
	 */
	@Transactional
	private static void validateClosedSessionDocumentDuplication(ClosedSessionDocument document) {
		final ClosedSessionDocument existing = getNotDeletedCloseSessionDocumentForSessionEm(document.getSessionId());
		if (existing != null && !Objects.equals(existing.getId(), document.getId())) {
			throw DisplayableException.error(RestoServerResources.CLOSE_SESSION_DOCUMENT_EXISTS, document.getSession().getNumber());
		}
	}

	/**
	 * Возвращает не удалённый CloseSessionDocument, соответствующий сессии.
	 * @param sessionId id сессии
	 * @return документ, соответствующий сессии, либо null, если его нет
	 */
	@Transactional
	@Nullable
	public static ClosedSessionDocument getNotDeletedCloseSessionDocumentForSessionEm(@Nullable Guid sessionId) {
		// Scans every ClosedSessionDocument held by the entity manager in memory rather than
		// querying by criteria; a null session id matches documents whose session id is also null.
		final EntityManager em = RestoServiceLocator.get(EntityManager.class);
		final Collection<ClosedSessionDocument> documents = em.getAll(ClosedSessionDocument.class).stream()
				.filter(csd -> csd.getStatus() != DocumentStatus.DELETED && Objects.equals(csd.getSessionId(), sessionId)).collect(Collectors.toList());
		switch (documents.size()) {
			case 0:
				return null;
			case 1:
				return documents.iterator().next();
			default:
				throw RestoException.format("There are more than one processed CloseSessionDocument for session %s: %s", sessionId, documents);
		}
	}

	/**
	 * Проверяет, открыта ли на указанный момент сессия
	 *
	 * @param date нужный момент
	 * @return true, если хоть одна сессия открыта на указанный момент
	 */
	@Op
	public static boolean isSessionOpen(@Arg("date") Date date) {
		return !RestoServiceLocator.get(CloseSessionEventsDao.class).searchOpenRange(IntervalCriteria.lessOrEqualsThan(date)).isEmpty();
	}

	/**
	 * Возвращает список всех кафе-сессий на указанный период.
	 *  @param dateFrom начало периода (включительно)
	 * @param dateTo   конец периода
	 */
	public static List<CafeSessionInfo> getSessions(@Arg("dateFrom") Date dateFrom, @Arg("dateTo") Date dateTo) {
		// One session info per close event found in the range, in the order the DAO returns them.
		final List<CafeSessionInfo> sessions = new ArrayList<>();
		for (CloseSessionEvent event : RestoServiceLocator.get(CloseSessionEventsDao.class).searchRange(IntervalCriteria.betweenIncludingLower(dateFrom, dateTo))) {
			sessions.add(CafeSessionInfo.createFromEvent(event));
		}
		return sessions;
	}

	@Op
	@UsesDB
	public static List<CafeSessionInfo> getSessionsByOperDay(@Arg("dateFrom") LocalDate dateFrom, @Arg("dateTo") LocalDate dateTo) {
		// Operational days are made inclusive by using the start of the day after dateTo as the
		// exclusive upper bound; for days 10 to 12 the range runs from the start of day 10 up to,
		// but not including, the start of day 13.
		final Criterion criterion = CloseSessionEvent.DATE.betweenIncludingLower(dateFrom.toDate(), dateTo.plusDays(1).toDate());
		final List<CafeSessionInfo> sessions = new ArrayList<>();
		for (CloseSessionEvent session : TypedCriteria.forClass(CloseSessionEvent.class).add(criterion).list()) {
			sessions.add(CafeSessionInfo.createFromEvent(session));
		}
		return sessions;
	}
}
