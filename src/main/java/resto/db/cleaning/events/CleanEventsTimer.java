/*
 * Keeps at most one pending one-shot cleaning run on a daemon Timer, set for the next time
 * computed from the stored settings. scheduleNextCleaning cancels any pending task before
 * scheduling a new one. Each task calls it again from its finally block, so runs chain from one
 * scheduled time to the next. Shutdown cancels the whole timer.
 */
package resto.db.cleaning.events;

import java.util.Date;
import java.util.Timer;

import org.jetbrains.annotations.Nullable;

import resto.ShutdownListener;
import resto.core.RestoServiceLocator;
import resto.core.TrackedTimerTask;
import resto.db.maintenance.DbMaintenanceTasks;
import resto.utils.ShutdownLogHelper;
import resto.utils.log4j.RestoLogger;

public class CleanEventsTimer implements ShutdownListener {
  private static final RestoLogger LOG = RestoLogger.getLogger();
  
  /**
   * A daemon thread, so the timer does not keep the JVM alive.
   */
  private final Timer timer = new Timer("EventsCleaner", true);
  
  @Nullable
  private CleanEventsTimerTask timerTask;

  /**
   * Runs the cleaning as a DB maintenance task with freshly read settings; because rescheduling
   * sits in finally, a failed run still sets up the next one.
   */
  private class CleanEventsTimerTask extends TrackedTimerTask {
    @Override
    public void execute() {
      try {
        EventsCleaner.getSingleton().tryRunDbMaintenanceTask(DbMaintenanceTasks.createCleanEventsTask(CleanEventsSettings.getCopyTransacted()));
      } catch (Exception e) {
        LOG.error.format(e, "An error occurred while cleaning old events");
      } finally {
        scheduleNextCleaning();
      }
    }
  }

  @Nullable
  public synchronized Date scheduleNextCleaning() {
    if (timerTask != null) {
      timerTask.cancel();
      timer.purge();
      timerTask = null;
    }

    CleanEventsSettings cleanEventsSettings = CleanEventsSettings.getCopyTransacted();
    Date date = cleanEventsSettings.getNextCleanTime();
    if (date == null) {
      return null;
    }

    timerTask = new CleanEventsTimerTask();
    timer.schedule(timerTask, date);
    LOG.info(String.format("Scheduled the Clean Events Task to run at %s", date));
    return date;
  }

  public static CleanEventsTimer getSingleton() {
    return RestoServiceLocator.get(CleanEventsTimer.class);
  }

  @Override
  public void onShutdown() {
    ShutdownLogHelper.logShutdown("Stopping Clean Events Timer.");
    timer.cancel();
  }

}
