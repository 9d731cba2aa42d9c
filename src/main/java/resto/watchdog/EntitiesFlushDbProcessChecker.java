package resto.watchdog;

import java.util.Date;

import org.apache.commons.lang3.time.DateUtils;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.RestoProperties;
import resto.core.RestoServiceLocator;
import resto.db.EntitiesDatabaseSynchronizer;
import resto.localization.LocalizationUtil;
import resto.localization.generated.RestoServerResources;
import resto.monitoring.activity.ActivityManager;
import resto.utils.log4j.RestoLogger;

/**
 * Checks whether DB process that is used by flush task is alive.
 *
 * Kills flush task when DB process check keeps failing longer than the wait period,
 * after that flush task restarts.
 *
 */
public class EntitiesFlushDbProcessChecker extends AbstractWatchDogChecker {

    private static final RestoLogger LOG = RestoLogger.getLogger();

    @NotNull
    private ActivityManager activityManager;

    /**
     * Time period after the first failed DB process check before flush task is killed.
     */
    private int waitBeforeKillPeriodSec;

    @Nullable
    private Date firstFailedCheckDate = null;

    @NotNull
    private Date previousCheckDate = new Date();

    private boolean previousCheckSuccess = true;

    private boolean hasKilledFlushAlready = false;

    public EntitiesFlushDbProcessChecker(@NotNull ActivityManager activityManager,
                                         @NotNull RestoProperties restoProperties,
                                         boolean canRunWhileStarting) {
        this.activityManager = activityManager;
        this.waitBeforeKillPeriodSec = restoProperties.getFlushCheckDbProcessWaitPeriodSec();
        this.canRunWhileStarting = canRunWhileStarting;
    }

    @Override
    public CheckResult performCheck() {

        // Defaults to success; only a lost DB process replaces it with a warning or an error.
        CheckResult result = CheckResult.SUCCESS;

        EntitiesDatabaseSynchronizer entitiesDatabaseSynchronizer =
            RestoServiceLocator.get(EntitiesDatabaseSynchronizer.class);
        Date lastSuccessfulFlushDate = entitiesDatabaseSynchronizer.getLastSuccessfulFlushDate();

        // if Flush has been successful after last check date,
        // set hasKilledFlushAlready false to allow kill of flush task to repeat
        if (lastSuccessfulFlushDate != null &&
                lastSuccessfulFlushDate.after(previousCheckDate)) {

            hasKilledFlushAlready = false;
        }

        // when previous check failed set first failure date as threshold point of calculation,
        // else current date
        Date checkThresholdStartPoint = (!previousCheckSuccess && firstFailedCheckDate != null) ?
                firstFailedCheckDate :
                new Date();

        // The deadline is measured from the first failed check while failures continue. After
        // success it is measured from now, so a fresh failure cannot pass it on the same check.
        Date checkThresholdDate = DateUtils.addSeconds(checkThresholdStartPoint, waitBeforeKillPeriodSec);

        Boolean isAlive = activityManager.checkFlushDbRequestAlive();

        // This branch is tested first, so once a kill has happened, a still-lost process reports
        // an error rather than triggering another kill.
        if (ActivityManager.isDbProcessLostAfterKill(isAlive, hasKilledFlushAlready)) {

            // DB process is still lost after flush task has already been killed
            LOG.error.format("Flush task restart was unsuccessful.");

            result = new CheckResult(ProblemSeverity.ERROR,
                    LocalizationUtil.getMessage(RestoServerResources.WATCHDOG_DBSYNC_RELAUNCH_UNSUCCESSFUL));
        }
        // if DB process lost and threshold passed, kill flush task
        else if (ActivityManager.isDbProcessLostAfterThreshold(isAlive, checkThresholdDate)) {

            LOG.error.format("Kill flush task because DB process is lost," +
                    " flush will try to restart.");

            // Kill is requested through a fresh service lookup. Only the flags set here stop it
            // from repeating on the next check.
            RestoServiceLocator.get(EntitiesDatabaseSynchronizer.class).killFlush();

            // firstFailedCheckDate is kept, so the next check still measures from the original
            // failure.
            previousCheckSuccess = false;

            // mark that flush task has been killed and restarts,
            // it may lose DB process again
            hasKilledFlushAlready = true;

            result = new CheckResult(ProblemSeverity.WARNING,
                    LocalizationUtil.getMessage(RestoServerResources.WATCHDOG_DBSYNC_CONNECTION_LOSS_WARNING));
        }
        // if DB process lost
        else if (ActivityManager.isDbProcessLost(isAlive)) {

            // Logs only on the first failure of a run, so repeated failed checks do not repeat the
            // warning.
            if (firstFailedCheckDate == null) {
                LOG.warn.format("Flush task start failing DB process check");
            }

            // set first failed check date,
            // keep it if it was previously set
            firstFailedCheckDate = (firstFailedCheckDate != null) ?
                    firstFailedCheckDate :
                    new Date();

            // mark that check unsuccessful
            previousCheckSuccess = false;

            // changed kill flag to false,
            // so it is possible to restart flush task in case of DB process check fail
            hasKilledFlushAlready = false;
        }
        // if DB process become normal from fail
        else {
            // Logs only when recovering from a failed state. firstFailedCheckDate is still set at
            // this point and is formatted before being cleared below.
            if (ActivityManager.isDbProcessBecomeNormal(isAlive, previousCheckSuccess)) {
                LOG.info(String.format("Flush task become to normal state after start failing checks at %s",
                        resto.utils.DateUtils.DATETIME_FORMAT.format(firstFailedCheckDate)));
            }

            firstFailedCheckDate = null;
            previousCheckSuccess = true;

            // changed kill flag to false,
            // so it is possible to restart flush task in case of DB process check fail
            hasKilledFlushAlready = false;
        }

        // Updated after every check, so a later flush counts as new only if it finished after this
        // moment.
        this.previousCheckDate = new Date();

        return result;
    }
}
