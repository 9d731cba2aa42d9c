/*
 * Stores the acceptance of a closed cafe session as a processable accounting document: the session
 * snapshot, default shortage and surplus accounts and counteragents, an optional department, and
 * one item per checked transaction. Processing looks up the session's close event and sets the
 * incoming date. It then matches each item by id to one of the session's current-period
 * transactions, lets the item post its accounting transactions, folds the item statuses into one,
 * and writes that status and an accept date onto the event. Undoing deletes every transaction tied
 * to this document and clears the event's status and accept date.
 */
package resto.back.sales;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import javax.persistence.CascadeType;
import javax.persistence.Embedded;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.OneToMany;

import org.hibernate.annotations.AccessType;
import org.hibernate.annotations.Cascade;
import org.hibernate.annotations.Type;
import org.hibernate.validator.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.RestoException;
import resto.back.accounting.Account;
import resto.back.accounting.CafeSessionTransaction;
import resto.back.accounting.dao.TransactionsDao;
import resto.back.documents.DocumentItem;
import resto.back.documents.DocumentType;
import resto.back.documents.LoadedDocuments;
import resto.back.documents.ProcessableDocument;
import resto.back.sales.dao.CloseSessionEventsDao;
import resto.caller.TerminalSessionImpl;
import resto.chain.corporation.DepartmentEntity;
import resto.chain.corporation.DepartmentableEntity;
import resto.config.Conception;
import resto.core.RestoServiceLocator;
import resto.db.DefaultNull;
import resto.db.DependsOn;
import resto.db.EntityManager;
import resto.db.Guid;
import resto.db.RootCachedEntity;
import resto.db.hibernate.Property;
import resto.front.CafeSessionProperties;
import resto.front.ICafeSession;
import resto.front.User;
import resto.utils.log4j.RestoLogger;

@Entity
@RootCachedEntity(loader = LoadedDocuments.Loader.class)
@AccessType("field")
@DependsOn({CloseSessionEvent.class, // нужен для того чтобы обновлять время принятия в обработке
        CafeSessionTransaction.class
})
public class ClosedSessionDocument extends ProcessableDocument<ClosedSessionDocumentItem> implements DepartmentableEntity, SessionBase {

    private static final RestoLogger LOG = RestoLogger.getLogger();

    // Property paths for querying documents by the accepted session's id and by department; the
    // session path reaches into the embedded session properties.
    public static final Property<Guid> SESSION_ID = new Property<Guid>("session.id");
    public static final Property<DepartmentEntity> DEPARTMENT = new Property<DepartmentEntity>("department");

    /**
     * Принимаемая смена.
     */
    @Embedded
    private CafeSessionProperties session;

    /**
     * Счет недостачи.
     */
    @Type(type = "resto.db.hibernate.type.ReferenceEntityType")
    private Account accountShortage;

    /**
     * Контрагент недостачи.
     */
    @Type(type = "resto.db.hibernate.type.ReferenceEntityType")
    private User counteragentShortage;

    /**
     * Счет излишков.
     */
    @Type(type = "resto.db.hibernate.type.ReferenceEntityType")
    private Account accountSurplus;

    /**
     * Контрагент излишек.
     */
    @Type(type = "resto.db.hibernate.type.ReferenceEntityType")
    @DefaultNull
    private User counteragentSurplus = null;

    /**
     * Подразделение.
     */
    @DefaultNull
    @Type(type = "resto.db.hibernate.type.ReferenceEntityType")
    private DepartmentEntity department;

    // Items load eagerly and cascade every operation from the document; with delete-orphan, an
    // item removed from this list is deleted on flush instead of being left without its document.
    @NotNull
    @OneToMany(cascade = {CascadeType.ALL}, fetch = FetchType.EAGER, mappedBy = "document")
    @Cascade({org.hibernate.annotations.CascadeType.ALL,
            org.hibernate.annotations.CascadeType.DELETE_ORPHAN}
    )
    @org.jetbrains.annotations.NotNull
    private List<ClosedSessionDocumentItem> items;

    /**
     * Для Hibernate.
     */
    protected ClosedSessionDocument() {
        // Keeps the list non-null, as the field's not-null contract requires, until Hibernate sets
        // it.
        this.items = new ArrayList<>();
    }

    public ClosedSessionDocument(ICafeSession session,
                                 Account accountShortage, User counteragentShortage,
                                 Account accountSurplus, @Nullable DepartmentEntity department, @Nullable Conception conception) {
        // The document number is the session number as text, and the document date is the moment
        // of creation; the incoming date is set later, during processing.
        super(Integer.toString(session.getNumber()), new Date());
        this.session = new CafeSessionProperties(session);
        this.accountShortage = accountShortage;
        this.counteragentShortage = counteragentShortage;
        this.accountSurplus = accountSurplus;
        this.items = new ArrayList<>();
        this.department = department;
        this.setConception(conception);
    }

    @Override
    protected void doProcess() {

        // The close event may be missing; processing then carries on, falls back to the operation
        // date and skips the event update at the end.
        final CloseSessionEvent event = RestoServiceLocator.get(CloseSessionEventsDao.class).findCloseSessionEvent(session);

        if (event == null) {
            LOG.warn.format("Cannot find %s during processing %s", session, this);
        }

        // The incoming date prefers the close date recorded on the event, so the document is dated
        // when the session closed; without it the current operation date is used.
        if (event != null && event.getCloseDate() != null) {
            this.setDateIncoming(event.getCloseDate());
        } else {
            this.setDateIncoming(TerminalSessionImpl.getOpDate());
        }

        // Indexes the session's current-period transactions by id. A null result leaves the map
        // empty, so any item then fails the lookup below, and if two infos share an id the later
        // one wins.
        Collection<ClosedSessionTransactionInfo> transactions = SessionsService.getCurrentPeriodSessionTransactionInfos(session.getId());
        Map<Guid, ClosedSessionTransactionInfo> transactionsById = new HashMap<>();
        if (transactions != null) {
            for (ClosedSessionTransactionInfo tr : transactions) {
                transactionsById.put(tr.getId(), tr);
            }
        }

        // Folding starts from ACCEPTED, so a document with no items ends up ACCEPTED.
        ClosedSessionStatus commonStatus = ClosedSessionStatus.ACCEPTED;

        for (ClosedSessionDocumentItem item : getItems()) {
            ClosedSessionTransactionInfo transaction = transactionsById.get(item.getTransactionId());

            // An item whose transaction is not among the current-period ones aborts processing
            // with an exception, and the items after it are not processed.
            if (transaction == null) {
                throw RestoException.format(
                        "Cannot find transaction %s when processing item of %s: %s",
                        item.getTransactionId(), this, item);
            }

            item.process(transaction, this);

            // The status is read after process, but process does not change it. The first
            // non-ACCEPTED status sticks, except that HASWARNINGS replaces anything: UNACCEPTED
            // then ACCEPTED gives UNACCEPTED, and ACCEPTED, HASWARNINGS, UNACCEPTED gives
            // HASWARNINGS.
            ClosedSessionStatus itemStatus = item.getStatus();
            // устанавливаем статус документа
            if (commonStatus == ClosedSessionStatus.ACCEPTED
                    || itemStatus == ClosedSessionStatus.HASWARNINGS) {
                commonStatus = itemStatus;
            }
        }

        // обновляем CloseSessionEvent в статусе обработки
        if (event != null) {
            // The event is left untouched only when every item is ACCEPTED and the event has no
            // close date.
            if (commonStatus != ClosedSessionStatus.ACCEPTED || event.getCloseDate() != null) {

                // Changes to the event are wrapped between updating() and update(), the same
                // pairing used in doUndoProcess and setSessionId.
                event.updating();
                event.setSessionStatus(commonStatus);
                event.setAcceptDate(TerminalSessionImpl.getOpDate());
                event.update();

            }
        }
    }

    // Reverses doProcess for the accounting side and the event, but leaves the incoming date set
    // during processing as it is.
    @Override
    protected void doUndoProcess() {
        // удалить все связанные транзакции
        EntityManager em = RestoServiceLocator.get(EntityManager.class);
        final TransactionsDao transactionsDao = RestoServiceLocator.get(TransactionsDao.class);
        // Removes every transaction recorded against this document, which covers those posted by
        // all of its items.
        em.deleteAll(transactionsDao.getByDocument(this));

        final CloseSessionEvent event = RestoServiceLocator.get(CloseSessionEventsDao.class).findCloseSessionEvent(this.session);
        if (event != null) {
            event.updating();
            event.setAcceptDate(null);
            event.setSessionStatus(null);
            event.update();
        }
    }

    @Override
    public List<ClosedSessionDocumentItem> getModifiableItems() {
        // Returns the backing list itself, so changes made by callers go straight into the
        // persisted collection.
        return items;
    }

    public void addItem(@org.jetbrains.annotations.NotNull ClosedSessionDocumentItem item) {
        if (item == null) {
            throw new IllegalArgumentException(String.format("Argument for @NotNull parameter '%s' of %s.%s must not be null", "item", "resto/back/sales/ClosedSessionDocument", "addItem"));
        }
        // Only appends; the item's own reference to its document comes from the item's
        // constructor.
        items.add(item);
    }

    @Nullable
    @SuppressWarnings("unused")
    public ClosedSessionDocumentItem findItemByIdOrNull(final Guid transactionId) {
        // Scans every item for a matching transaction id: more than one match is an error rather
        // than a choice, and no match gives null.
        final List<ClosedSessionDocumentItem> itemsById = getItems().stream()
                .filter((it) -> it.getTransactionId().equals(transactionId))
                .collect(Collectors.toList());
        if (itemsById.size() > 1) {
            throw RestoException.format("Multiple document items with transaction %s found", transactionId);
        }
        if (itemsById.isEmpty()) {
            return null;
        } else {
            return itemsById.get(0);
        }
    }

    @Override
    public DocumentType getType() {
        return DocumentType.SESSION_ACCEPTANCE;
    }

    @Override
    public DepartmentEntity getDepartment() {
        return department;
    }

    @Override
    public void setDepartment(DepartmentEntity department) {
        this.department = department;
    }

    @Override
    @Nullable
    public Set<DepartmentEntity> getDepartments() {
        // Returns an empty set rather than null when no department is set, otherwise a one-element
        // set.
        return department == null ? Collections.<DepartmentEntity>emptySet() : Collections.singleton(department);
    }

    public CafeSessionProperties getSession() {
        return session;
    }

    public void setSession(CafeSessionProperties session) {
        this.session = session;
    }

    @Override
    @Nullable
    public Guid getSessionId() {
        // Null when the document has no session snapshot.
        return session != null ? session.getId() : null;
    }

    /**
     * Заменяет идентификатор смены, сохраняя группу и номер смены.
     */
    public void setSessionId(@Nullable Guid sessionId) {
        // Does nothing when the document has no session, so a session id cannot be attached to a
        // document that lacks one.
        if (this.session != null) {
            this.updating();
            this.session = new CafeSessionProperties(this.session.getGroup(), sessionId, this.session.getNumber());
            this.update();
        }
    }

    public Account getAccountShortage() {
        return accountShortage;
    }

    public void setAccountShortage(Account accountShortage) {
        this.accountShortage = accountShortage;
    }

    public User getCounteragentShortage() {
        return counteragentShortage;
    }

    public void setCounteragentShortage(User counteragentShortage) {
        this.counteragentShortage = counteragentShortage;
    }

    public Account getAccountSurplus() {
        return accountSurplus;
    }

    public void setAccountSurplus(Account accountSurplus) {
        this.accountSurplus = accountSurplus;
    }

    public User getCounteragentSurplus() {
        return counteragentSurplus;
    }

    public void setCounteragentSurplus(User counteragentSurplus) {
        this.counteragentSurplus = counteragentSurplus;
    }

    public void setItems(@org.jetbrains.annotations.NotNull List<ClosedSessionDocumentItem> items) {
        if (items == null) {
            throw new IllegalArgumentException(String.format("Argument for @NotNull parameter '%s' of %s.%s must not be null", "items", "resto/back/sales/ClosedSessionDocument", "setItems"));
        }
        // Keeps the given list itself rather than copying it, so later changes to that list show
        // up in the document.
        this.items = items;
    }
}
