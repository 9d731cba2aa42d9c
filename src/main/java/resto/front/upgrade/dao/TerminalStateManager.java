/*
 * Tracks each terminal's exchange state in an in-memory map that terminal session calls update,
 * and periodically persists snapshots of it through the entity manager. initialize fills the map
 * from saved states, and the scheduled execute then calls saveStates, which writes deep clones
 * inside a transaction. Every read or write of the map is synchronized on stateLock, while
 * database work runs outside the lock on clones, so session calls are not blocked by transactions.
 * The two indexed views registered in the constructor look up the stored state for a terminal.
 * Server upgrade state and settings are read by predefined ids.
 */
package resto.front.upgrade.dao;

import com.google.common.base.Predicates;
import com.google.common.collect.Maps;
import com.google.common.collect.Ordering;

import java.time.LocalDateTime;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicBoolean;

import net.jcip.annotations.GuardedBy;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.RestoException;
import resto.caller.TerminalSessionImpl;
import resto.config.ServerComponent;
import resto.core.threadpool.BackgroundTaskTracker;
import resto.db.AbstractMemoryEntityManager;
import resto.db.Entity;
import resto.db.Guid;
import resto.db.PredefinedGuids;
import resto.db.Transactional;
import resto.db.XMLConverter;
import resto.devices.Terminal;
import resto.front.upgrade.report.TerminalExchangeState;
import resto.front.upgrade.report.TerminalUpgradeState;
import resto.front.upgrade.settings.ServerUpgradeSettings;
import resto.front.upgrade.settings.ServerUpgradeState;
import resto.index.DefaultIndexedView;
import resto.index.IndexHashingStrategy;
import resto.rpc.NotTransacted;
import resto.util.schedule.TrackedScheduledJob;
import resto.utils.DateUtils;
import resto.utils.deadlock.DeadlockManager;
import resto.utils.deadlock.LockObject;
import resto.utils.exceptions.StacktraceWrapperException;
import resto.utils.log4j.MdcUtils;
import resto.utils.log4j.RestoLogger;

public class TerminalStateManager extends TrackedScheduledJob implements ServerComponent {
    private final static RestoLogger LOG = RestoLogger.getLogger();

    /**
     * Keyed by terminal with identity hashing; saveState uses it to find the stored row for a
     * terminal that the merged state replaces.
     */
    private final DefaultIndexedView<TerminalExchangeState, Terminal, Guid, Guid> indexTerminalExchangeStateUnique =
            new DefaultIndexedView<>(
                    "TerminalExchangeState_unique",
                    TerminalExchangeState::getTerminal,
                    IndexHashingStrategy.IDENTITY,
                    Predicates.alwaysTrue(),
                    Entity.FUNCTION_ID,
                    Ordering.natural().nullsFirst(),
                    Entity.FUNCTION_ID,
                    Ordering.natural().nullsFirst(),
                    true);

    private final DefaultIndexedView<TerminalUpgradeState, Terminal, Guid, Guid> indexTerminalUpgradeStateUnique =
            new DefaultIndexedView<>(
                    "TerminalUpgradeState_unique",
                    TerminalUpgradeState::getTerminal,
                    IndexHashingStrategy.IDENTITY,
                    Predicates.alwaysTrue(),
                    Entity.FUNCTION_ID,
                    Ordering.natural().nullsFirst(),
                    Entity.FUNCTION_ID,
                    Ordering.natural().nullsFirst(),
                    true);

    /**
     * Registered with DeadlockManager under a fixed name; it is the monitor guarding
     * liveExchangeStates.
     */
    private final StateLock stateLock = DeadlockManager.INSTANCE.register(
            "TerminalStateManager.stateLock",
            new StateLock());

    private static class StateLock implements LockObject {}

    /**
     * Live states, possibly newer than the stored rows until the next saveStates; entries are
     * created lazily by computeIfAbsent and never removed here.
     */
    @GuardedBy("stateLock")
    private final Map<Terminal, TerminalExchangeState> liveExchangeStates = new HashMap<>();

    /**
     * execute skips saving until initialize has set this flag.
     */
    private final AtomicBoolean initialized = new AtomicBoolean(false);

    private final AbstractMemoryEntityManager em;

    public TerminalStateManager(
            @NotNull AbstractMemoryEntityManager em,
            @NotNull BackgroundTaskTracker backgroundTaskTracker) {
        super(backgroundTaskTracker);
        this.em = em;

        // Registered at construction so saveState and the getters can query the indexes.
        em.addIndexedView(TerminalExchangeState.class, indexTerminalExchangeStateUnique);
        em.addIndexedView(TerminalUpgradeState.class, indexTerminalUpgradeStateUnique);
    }

    @Override
    public void initialize() {
        initialized.set(true);

        // States are deep-cloned inside the transaction so the live map holds its own objects
        // rather than the entity manager's; Maps.uniqueIndex throws if two stored states share a
        // terminal.
        Collection<TerminalExchangeState> copy = em.callTransacted(() -> {
            Collection<TerminalExchangeState> stateList = em.getAll(TerminalExchangeState.class);
            return XMLConverter.INSTANCE.deepClone(stateList, false);
        });

        synchronized (stateLock) {
            liveExchangeStates.putAll(Maps.uniqueIndex(copy, TerminalExchangeState::getTerminal));
        }
    }

    public void execute() {
        if (initialized.get()) {
            saveStates();
        }
    }

    @NotTransacted
    public void saveStates() {

        Map<Terminal, TerminalExchangeState> copy;
        synchronized (stateLock) {
            // The snapshot is taken under the lock so the later transaction sees a consistent copy
            // while session calls keep mutating the live objects.
            copy = XMLConverter.INSTANCE.deepClone(liveExchangeStates, false);
            LOG.debug.format("Saving exchange states of terminals: %d", liveExchangeStates.size());
        }

        // The transaction runs after the lock is released, so session calls are not blocked by
        // database work.
        em.runTransacted(() -> {
            copy.forEach(this::saveState);
        });
    }

    @Transactional
    private void saveState(@NotNull Terminal terminal, @NotNull TerminalExchangeState newState) {
        // A live state created by computeIfAbsent gets a fresh Guid, so it can differ from the
        // stored row's id; the old row is then deleted before the merge so only one state per
        // terminal remains.
        TerminalExchangeState oldState = indexTerminalExchangeStateUnique.getUniqueElement(terminal);
        if (oldState != null && !Objects.equals(oldState.getId(), newState.getId())) {
            LOG.info.format("Deleting obsolete state: %s", oldState);
            oldState.delete();
        }
        em.mergeSaveOrUpdate(newState);
    }

    @NotTransacted
    public void fireImportResult(@Nullable Throwable importError, @Nullable Integer pendingItemsCount) {

        Terminal terminal = TerminalSessionImpl.get().getTerminal();
        LocalDateTime now = DateUtils.toLocalDateTime(TerminalSessionImpl.getOpDate());

        TerminalExchangeState newState = null;

        synchronized (stateLock) {
            final TerminalExchangeState statePrev = liveExchangeStates.computeIfAbsent(terminal, t -> new TerminalExchangeState(
                    Guid.next(), t));

            // algorithm to find out if saving is necessary
            boolean wasError = statePrev.getQueueImportErrorMessage() != null;
            boolean isError = importError != null;
            // Saves immediately only when the error status flips: a success after an error, or an
            // error after a success, gives true; repeated errors or repeated successes give false
            // and wait for the periodic saveStates.
            boolean forceSave = isError ^ wasError;

            // On success the stored error is cleared, so the next error counts as a change again.
            if (importError == null) {
                statePrev.setQueueImportErrorMessage(null);
                statePrev.setQueueImportErrorStacktrace(null);
                statePrev.setQueueImportSuccessDate(now);
            } else {
                // With an MDC stacktrace wrapper the trace is cut off against it; without one the
                // short format of the error itself is used.
                final StacktraceWrapperException stacktraceWrapperStub = MdcUtils.getStacktraceWrapper();
                final String queueImportErrorStacktrace = stacktraceWrapperStub == null
                        ? RestoException.formatStackTraceShort(importError, null)
                        : StacktraceWrapperException.formatCutOffStacktraceLn(stacktraceWrapperStub, importError);
                statePrev.setQueueImportErrorMessage(RestoException.getAllCausesMessage("\n", importError));
                statePrev.setQueueImportErrorStacktrace(queueImportErrorStacktrace);
            }

            // Pending count, last import date, activity date and client version are updated on
            // every call, whether or not it is saved immediately.
            statePrev.setQueuePendingCount(pendingItemsCount);
            statePrev.setQueueImportLastDate(now);

            statePrev.setLastActivityDate(now);
            statePrev.setTerminalVersion(TerminalSessionImpl.get().getClientVersion());
            // Cloned under the lock so the forced save below works on a snapshot taken with the
            // rest of this update.
            if (forceSave) newState = XMLConverter.INSTANCE.deepClone(statePrev, false);
        }

        if (newState != null) {
            LOG.debug.format("Forced saving exchange state of a terminal (handling import error): %s", terminal);
            TerminalExchangeState finalNewState = newState;
            // saveState runs in its own transaction outside the lock, deleting any stored row with
            // a different id before merging.
            em.runTransacted(() -> {
                saveState(terminal, finalNewState);
            });
        }
    }

    @NotTransacted
    public void fireEntitiesUpdate(int revision) {

        Terminal terminal = TerminalSessionImpl.get().getTerminal();

        // Null and anonymous terminals are ignored and get no live entry.
        if (terminal == null) {
            LOG.debug.format("Entities update request from null terminal ignored: revision %d", revision);
            return;
        } else if (terminal.isAnonymous()) {
            LOG.debug.format("Anonymous terminals state is not tracked: revision %d, terminal %s", revision, terminal);
            return;
        }

        LocalDateTime now = DateUtils.toLocalDateTime(TerminalSessionImpl.getOpDate());

        synchronized (stateLock) {
            final TerminalExchangeState state = liveExchangeStates.computeIfAbsent(terminal, t -> new TerminalExchangeState(
                    Guid.next(), t));

            // Only the live entry changes; it reaches the database on the next saveStates.
            state.setEntitiesUpdateRevision(revision);
            state.setEntitiesUpdateDate(now);

            state.setLastActivityDate(now);
            state.setTerminalVersion(TerminalSessionImpl.get().getClientVersion());
        }
    }

    @NotNull
    public ServerUpgradeState getState() {
        // getStrict fetches the single row stored under the predefined id.
        return em.getStrict(ServerUpgradeState.class, PredefinedGuids.SERVER_UPGRADE_STATE.getId());
    }

    @NotNull
    public ServerUpgradeSettings getSettings() {
        return em.getStrict(ServerUpgradeSettings.class, PredefinedGuids.SERVER_UPGRADE_SETTINGS
                .getId());
    }

    @Deprecated
    @Nullable
    public TerminalExchangeState getTerminalExchangeStateSaved(@NotNull Terminal terminal) {
        // Returns the stored row from the index, which can lag behind the live state; null when
        // nothing is stored for the terminal.
        return indexTerminalExchangeStateUnique.getUniqueElement(terminal);
    }

    @NotTransacted
    @NotNull
    public TerminalExchangeState getTerminalExchangeStateLiveCopy(@NotNull Terminal terminal) {

        TerminalExchangeState copy;
        synchronized (stateLock) {
            // Asking for an unknown terminal adds a fresh entry to the live map, so the next
            // saveStates persists it.
            TerminalExchangeState live = liveExchangeStates.computeIfAbsent(terminal, t -> new TerminalExchangeState(
                    Guid.next(), terminal));
            // A clone is returned so callers cannot change the live object outside the lock.
            copy = XMLConverter.INSTANCE.deepClone(live, false);
        }
        return copy;
    }

    @Nullable
    public TerminalUpgradeState getTerminalUpgradeState(@NotNull Terminal terminal) {
        // Stored upgrade state from the unique index; null when the terminal has none.
        return indexTerminalUpgradeStateUnique.getUniqueElement(terminal);
    }

}
