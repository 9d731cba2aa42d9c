/*
 * Periodically re-checks the server upgrade stage while the status is FOREGROUND or later.
 * initialize runs the check once when the component starts, while execute skips it until the
 * runtime reports started. Both call executeImpl, which runs
 * ServerUpgradeService.switchToNextStageIfReady inside em.runTransacted and logs when the status
 * changed.
 */
package resto.front.upgrade;

import org.jetbrains.annotations.NotNull;

import resto.config.ServerComponent;
import resto.core.RestoServiceLocator;
import resto.core.RuntimeManager;
import resto.core.threadpool.BackgroundTaskTracker;
import resto.db.EntityManager;
import resto.front.upgrade.dao.TerminalStateManager;
import resto.front.upgrade.settings.ServerUpgradeStatus;
import resto.util.schedule.TrackedScheduledJob;
import resto.utils.log4j.RestoLogger;

public class ServerUpgradeStageJob extends TrackedScheduledJob implements ServerComponent {

    private static final RestoLogger LOG = RestoLogger.getLogger();

    private final EntityManager em;
    private final TerminalStateManager terminalStateManager;

    public ServerUpgradeStageJob(@NotNull BackgroundTaskTracker tracker,
                                 @NotNull EntityManager em,
                                 @NotNull TerminalStateManager terminalStateManager) {
        super(tracker);

        this.em = em;
        this.terminalStateManager = terminalStateManager;
    }

    @Override
    public void initialize() {
        executeImpl();
    }

    public void execute() {
        if (!RestoServiceLocator.get(RuntimeManager.class).isStarted()) return;
        executeImpl();
    }

    private void executeImpl() {

        // Statuses below FOREGROUND are left to manual switching, matching the IDLE and BACKGROUND
        // cases in the service.
        if (terminalStateManager.getState().getStatus().isGreaterOrEquals(ServerUpgradeStatus.FOREGROUND)) {

            em.runTransacted(() -> {
                boolean changed = ServerUpgradeService.switchToNextStageIfReady();
                if (changed) LOG.info.format("ServerUpgradeState.status has changed");
            });
        }
    }
}
