/*
 * Exposes remote operations that drive a staged server upgrade across terminals. Administrators
 * edit the shared upgrade state and settings, while each terminal reports its own upgrade state,
 * replacing any earlier stored one. switchToNextStageIfReady moves the server status forward, back
 * to BACKGROUND or back to IDLE, based on the target version, the maintenance window and a quorum
 * of ready terminals. It takes that quorum from the counts buildUpgradeReportImpl derives from
 * terminal exchange and upgrade states. buildUpgradeReport runs the stage check before building
 * its report, so the returned status is the one after any switch.
 */
package resto.front.upgrade;

import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import org.jetbrains.annotations.NotNull;

import resto.RestoException;
import resto.Version;
import resto.caller.Arg;
import resto.caller.Op;
import resto.caller.TerminalSessionImpl;
import resto.core.EntityUtil;
import resto.core.RestoServiceLocator;
import resto.db.ByValue;
import resto.db.EntityManager;
import resto.db.Transactional;
import resto.devices.Terminal;
import resto.front.upgrade.dao.TerminalStateManager;
import resto.front.upgrade.report.ServerUpgradeReport;
import resto.front.upgrade.report.ServerUpgradeReportItem;
import resto.front.upgrade.report.TerminalCountsInfo;
import resto.front.upgrade.report.TerminalExchangeState;
import resto.front.upgrade.report.TerminalUpgradeState;
import resto.front.upgrade.settings.ServerUpgradeSettings;
import resto.front.upgrade.settings.ServerUpgradeState;
import resto.front.upgrade.settings.ServerUpgradeStatus;
import resto.index.IntervalCriteria;
import resto.permissions.Permission;
import resto.permissions.PermissionHelper;
import resto.rpc.ApiVisibleMethod;
import resto.rpc.RemoteService;
import resto.rpc.VisibleForFront;
import resto.utils.DateUtils;
import resto.utils.log4j.RestoLogger;

@RemoteService(name = "serverUpgrade")
public class ServerUpgradeService {

    private static final RestoLogger LOG = RestoLogger.getLogger();

    /**
     * Admin-only: replaces the stored upgrade state and settings together, logging the original
     * entity next to the new status or value so each change can be traced in the log.
     */
    @ApiVisibleMethod
    @Op
    public static void updateUpgradeSettings(@Arg("state") @NotNull ByValue<ServerUpgradeState> state,
                                             @Arg("settings") @NotNull ByValue<ServerUpgradeSettings> settings) {

        PermissionHelper.checkPermission(Permission.CAN_ACCESS_ADMINISTRATION);

        LOG.warn.format("Updating upgrade state %s: new status: %s",
                EntityUtil.getOriginalEntity(state), state.value().getStatus());
        LOG.warn.format("Updating upgrade settings: old %s -> new %s",
                EntityUtil.getOriginalEntity(settings), settings.value());

        EntityUtil.updateEntity(state);
        EntityUtil.updateEntity(settings);
    }

    @VisibleForFront(impersonationMode = VisibleForFront.ImpersonationMode.ALLOWED)
    @Op
    public static void updateTerminalUpgradeState(@Arg("state") @NotNull TerminalUpgradeState state) {

        Terminal currentTerminal = TerminalSessionImpl.get().getTerminal();

        // A terminal may only report its own state; any mismatch throws before anything is deleted
        // or stored.
        if (!Objects.equals(currentTerminal, state.getTerminal())) {
            throw RestoException.format("Terminal tried to update another terminal state: %s, %s", currentTerminal, state);
        }

        // A previously stored state with a different id is deleted first, so the terminal's stored
        // state is replaced rather than kept alongside the new one.
        TerminalUpgradeState oldState = RestoServiceLocator.get(TerminalStateManager.class).getTerminalUpgradeState(state.getTerminal());
        if (oldState != null && !Objects.equals(oldState.getId(), state.getId())) {
            LOG.info.format("Deleting obsolete state: %s", oldState);
            oldState.delete();
        }

        // The received time is taken from this operation's date before the state is merged.
        state.setDateReceived(DateUtils.toLocalDateTime(TerminalSessionImpl.getOpDate()));
        LOG.debug.format("Terminal state reported: %s", state);
        state.mergeSaveOrUpdate();
    }

    @ApiVisibleMethod
    @Op
    @NotNull
    public static ServerUpgradeReport buildUpgradeReport() {

        PermissionHelper.checkPermission(Permission.CAN_ACCESS_ADMINISTRATION);

        // The stage check runs first, so the report built below already carries any status
        // switched to in this call.
        switchToNextStageIfReady();

        RestoServiceLocator.get(TerminalStateManager.class).saveStates();

        return buildUpgradeReportImpl();
    }

    /**
     * Returns true only when it changed the status. Nothing happens without a target version. Once
     * the running version matches the target, any non-IDLE status returns to IDLE. Otherwise a
     * status of FOREGROUND or higher falls back to BACKGROUND after the window end, and FOREGROUND
     * and LOCK advance one step when quorum and window are both met.
     */
    @Transactional
    public static boolean switchToNextStageIfReady() {

        ServerUpgradeState state = RestoServiceLocator.get(TerminalStateManager.class).getState();

        ServerUpgradeSettings settings = RestoServiceLocator.get(TerminalStateManager.class).getSettings();

        if (settings.getTargetVersion() == null) {
            return false; // nothing to upgrade
        }

        if (settings.isTargetVersionMatches(Version.getCurrentVersion())) {

            if (state.getStatus() != ServerUpgradeStatus.IDLE) {
                LOG.warn.format("Server upgrade successful, returning to %s", ServerUpgradeStatus.IDLE);
                state.setStatus(ServerUpgradeStatus.IDLE);
                return true;
            }

            return false;
        }

        LocalDateTime now = DateUtils.toLocalDateTime(TerminalSessionImpl.getOpDate());

        // The window includes its lower bound; contains() on it decides maintenanceNow below.
        IntervalCriteria<LocalDateTime> maintenanceInterval =
                IntervalCriteria.betweenIncludingLower(settings.getDateTimeFrom(), settings.getDateTimeTo());

        // With no end date the window never expires, so the fallback to BACKGROUND cannot happen.
        boolean tooLate = settings.getDateTimeTo() != null && now.isAfter(settings.getDateTimeTo());

        if (state.getStatus().isGreaterOrEquals(ServerUpgradeStatus.FOREGROUND) && tooLate) {
            LOG.warn.format("It is too late to upgrade: maintenance interval expired: %tF %<tT not in %s; switching from %s to %s",
                    now, maintenanceInterval, state.getStatus(), ServerUpgradeStatus.BACKGROUND);
            state.setStatus(ServerUpgradeStatus.BACKGROUND);
            return true;
        }

        // Quorum counts come from the same report administrators see, computed at this operation's
        // date.
        ServerUpgradeReport report = buildUpgradeReportImpl();

        boolean maintenanceNow = IntervalCriteria.contains(maintenanceInterval, now);

        int quorumPercent = settings.getQuorumPercentCommon();

        switch (report.getStatus()) {

            case IDLE:
            case BACKGROUND:
                // manual switch only
                return false;

            case FOREGROUND:

                int active = report.getTotalCount().getRecentlyActive();
                // also locked ones are ones ready:
                int ready = report.getTotalCount().getReadyForAutoUpgrade() + report.getTotalCount().getLockedForAutoUpgrade();
                // Example: with 10 recently active terminals, 7 ready and 1 locked give ready 8
                // and 100*8/10 = 80, meeting an 80 percent quorum. Integer division rounds down,
                // so 7 of 9 gives 77. The active > 0 check prevents division by zero when no
                // terminal is active.
                if (active > 0 && 100 * ready / active >= quorumPercent && maintenanceNow) {
                    LOG.warn.format("Switching to next stage '%s': %d of %d, %d%% terminals ready (%d%% required)",
                            ServerUpgradeStatus.LOCK, ready, active, 100 * ready / active, quorumPercent);
                    state.setStatus(ServerUpgradeStatus.LOCK);
                    return true;
                }
                return false;

            case LOCK:

                active = report.getTotalCount().getRecentlyActive();
                // From LOCK, only terminals already locked count toward the quorum for
                // LOCK_SHUTDOWN.
                ready = report.getTotalCount().getLockedForAutoUpgrade();
                if (active > 0 && 100 * ready / active >= quorumPercent && maintenanceNow) {
                    LOG.warn.format("Switching to next stage '%s': %d of %d, %d%% terminals ready (%d%% required)",
                            ServerUpgradeStatus.LOCK_SHUTDOWN, ready, active, 100 * ready / active, quorumPercent);
                    state.setStatus(ServerUpgradeStatus.LOCK_SHUTDOWN);
                    return true;
                }
                return false;

            case LOCK_SHUTDOWN:
                // no automatic switch
                return false;
        }

        // Reached by any status not listed in the switch above.
        throw RestoException.format("Unexpected state '%s': %s", report.getStatus(), report);
    }

    /**
     * Builds the report from every non-anonymous terminal, ordered by
     * Terminal.ORDERING_BY_TYPE_NAME_ID. A terminal is active when its last activity is at or
     * after dateQuorum, and online when it is at or after dateOnline. Only active terminals add to
     * the recently active count, and only valid ones add to the ready and locked counts.
     */
    @NotNull
    private static ServerUpgradeReport buildUpgradeReportImpl() {

        EntityManager em = RestoServiceLocator.get(EntityManager.class);

        TerminalStateManager manager = RestoServiceLocator.get(TerminalStateManager.class);

        ServerUpgradeState state = manager.getState();

        ServerUpgradeSettings settings = manager.getSettings();

        LocalDateTime dateNow = DateUtils.toLocalDateTime(TerminalSessionImpl.getOpDate());

        LocalDateTime dateQuorum;
        // Zero disables the offline filter, so any terminal with an activity date counts as
        // active. Otherwise the cutoff is measured back from the window start, or from now when no
        // start is set; e.g. 3 days before a 22:00 start means activity since 22:00 three days
        // earlier.
        if (settings.getQuorumIgnoreOfflineDays() == 0) {
            dateQuorum = DateUtils.toLocalDateTime(DateUtils.MIN_DATE);

        } else {
            if (settings.getDateTimeFrom() == null) {
                dateQuorum = dateNow.minusDays(settings.getQuorumIgnoreOfflineDays());
            } else {
                dateQuorum = settings.getDateTimeFrom().minusDays(settings.getQuorumIgnoreOfflineDays());
            }
        }

        // Zero likewise disables the online requirement; otherwise activity must fall within that
        // many seconds before now, e.g. 300 means the last five minutes.
        LocalDateTime dateOnline = (settings.getQuorumRequireOnlineSeconds() == 0)
                ? DateUtils.toLocalDateTime(DateUtils.MIN_DATE)
                : dateNow.minusSeconds(settings.getQuorumRequireOnlineSeconds());

        List<Terminal> allTerminals = em.getAllCopy(Terminal.class);
        // Anonymous terminals are left out of both the counts and the item list.
        allTerminals.removeIf(Terminal::isAnonymous);
        allTerminals.sort(Terminal.ORDERING_BY_TYPE_NAME_ID);

        TerminalCountsInfo countsInfo = new TerminalCountsInfo();

        List<ServerUpgradeReportItem> terminalItems = new ArrayList<>();

        for (Terminal terminal : allTerminals) {

            boolean active;
            boolean online;
            boolean valid;

            countsInfo.incTotal();

            TerminalExchangeState exchangeState = manager.getTerminalExchangeStateLiveCopy(terminal);
            TerminalUpgradeState upgradeState = manager.getTerminalUpgradeState(terminal);

            LocalDateTime activityDate = exchangeState.getLastActivityDate();
            // A terminal with no activity date is neither active nor online.
            active = activityDate != null && dateQuorum.compareTo(activityDate) <= 0;
            online = activityDate != null && dateOnline.compareTo(activityDate) <= 0;

            valid = false;
            if (active) {

                countsInfo.incRecentlyActive();

                if (settings.getTargetVersion() != null) {

                    // Validity needs an online terminal whose reported target version was chosen
                    // under the current settings revision and matches the server's target; a
                    // report made under other settings counts as invalid.
                    if (online && upgradeState != null && upgradeState.getTargetVersion() != null) {

                        Version clientTargetVersion = Version.fromLongDescription(upgradeState.getTargetVersion());

                        if (upgradeState.getRevisionSettings() == settings.getRevision() &&
                                settings.isTargetVersionMatches(clientTargetVersion)) {

                            valid = true;

                            // NOT_READY and READY_FOR_MANUAL terminals are valid but add to no
                            // quorum count; an unknown status throws and aborts the whole report.
                            switch (upgradeState.getStatus()) {
                                case NOT_READY:
                                case READY_FOR_MANUAL:
                                    break;
                                case READY_FOR_AUTO:
                                    countsInfo.incReadyForAutoUpgrade();
                                    break;
                                case LOCKED_FOR_AUTO:
                                    countsInfo.incLockedForAutoUpgrade();
                                    break;
                                default:
                                    throw RestoException.format("Unexpected status '%s' of %s",
                                            upgradeState.getStatus(), upgradeState);
                            }
                        }
                    }
                }
            }

            boolean onlineAndValid = online && valid;

            terminalItems.add(new ServerUpgradeReportItem(terminal, active, onlineAndValid, exchangeState, upgradeState));
        }

        return new ServerUpgradeReport(state.getStatus(), dateNow, countsInfo, terminalItems);
    }
}
