/*
 * Deletes user and replication events older than a retention cutoff, reached through several entry
 * points. execute() is called from a scheduled job, executeOnServerStart runs at startup, and
 * execute(settings) runs the cleaning directly. The first two hand a task built by
 * DbMaintenanceTasks.createCleanEventsTask to the DB maintenance runner; execute(settings) calls
 * executeInternal itself. executeInternal computes a cutoff for each event class, deletes older
 * rows inside a Hibernate session, then records the purge time on CafeSetup's backup settings.
 * Each entry point first checks isExecutionAllowed.
 */
package resto.db.cleaning.events;

import java.util.Date;
import java.util.concurrent.TimeoutException;

import org.hibernate.Criteria;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.joda.time.DateTime;

import resto.RestoException;
import resto.RestoProperties;
import resto.core.RestoServiceLocator;
import resto.core.RuntimeManager;
import resto.core.threadpool.BackgroundTaskTracker;
import resto.db.EntityManager;
import resto.db.QueryBuilder;
import resto.db.hibernate.HibernateSession;
import resto.db.maintenance.DbMaintenanceTasks;
import resto.event.RestoEvent;
import resto.event.UserEvent;
import resto.front.CafeSetup;
import resto.replication.ReplicationEvent;
import resto.util.schedule.TrackedScheduledJob;
import resto.utils.DateUtils;
import resto.utils.log4j.RestoLogger;

public class EventsCleaner extends TrackedScheduledJob {
  private static final RestoLogger LOG = RestoLogger.getLogger();

  protected EventsCleaner(@NotNull BackgroundTaskTracker tracker) {
    super(tracker);
  }

  /**
   * Cleans only when the weekday schedule is off, because an active schedule is run by
   * CleanEventsTimer; this keeps the two triggers from both firing. Exceptions are logged and
   * swallowed so the scheduler keeps running.
   */
  public void execute() {
    try {
      // Skip while the system is not started.
      if (!RestoServiceLocator.get(RuntimeManager.class).isStarted()) {
        return;
      }
      // This job should be skipped from processing while the service entities are not loaded yet.
      EntityManager em = RestoServiceLocator.get(EntityManager.class);
      if (!em.isEntitiesLoaded()) {
        return;
      }

      // Reads the settings held by CafeSetup directly rather than a copy, unlike the other entry
      // points.
      CleanEventsSettings cleanEventsSettings = em.getSingleton(CafeSetup.class).getCleanEventsSettings();
      if (!cleanEventsSettings.getIsScheduleActive() && isExecutionAllowed(cleanEventsSettings)) {
        tryRunDbMaintenanceTask(DbMaintenanceTasks.createCleanEventsTask(cleanEventsSettings));
      } else if (LOG.isDebugEnabled()) {
        LOG.debug("Skipping cleaning of events invoked by Spring Scheduler");
      }
    } catch (Exception e) {
      LOG.error.format(e, "An error occurred while processing events' cleaning invoked from Spring Scheduler");
    }
  }

  /**
   * Invoked on server start.
   */
  public void executeOnServerStart() {
    RestoProperties restoProperties = RestoServiceLocator.get(RestoProperties.class);
    boolean cleanEventsOnStartup = restoProperties.isCleanEventsOnStartup();

    // With the property off, nothing is cleaned at startup, whatever the stored settings say.
    if (!cleanEventsOnStartup) {
      if (LOG.isInfoEnabled()) {
        LOG.info(String.format("It's configured in resto.properties to skip cleaning of events on server start: clean-events-on-startup = %b. Therefore skipping.", cleanEventsOnStartup));
      }
      return;
    }

    CleanEventsSettings cleanEventsSettings = CleanEventsSettings.getCopyTransacted();
    if (isExecutionAllowed(cleanEventsSettings)) {
      // Calls runDbMaintenanceTask, not tryRunDbMaintenanceTask, so no one-hour wait limit is
      // passed here.
      DbMaintenanceTasks.runDbMaintenanceTask(DbMaintenanceTasks.createCleanEventsTask(cleanEventsSettings));
    } else if (LOG.isInfoEnabled()) {
      LOG.info("Skipping cleaning of events invoked on server start");
    }
  }
  
  /**
   * Runs cleaning of events directly, not as a DB maintenance task.
   */
  public void execute(@NotNull CleanEventsSettings cleanEventsSettings) {
    if (isExecutionAllowed(cleanEventsSettings)) {
      executeInternal(cleanEventsSettings);
    }
  }
  
  /**
   * Runs events' cleaning task as a DB maintenance operation.
   * @param cleanEventsTask runnable cleaning task
   */
  public void tryRunDbMaintenanceTask(@NotNull Runnable cleanEventsTask) 
      throws InterruptedException, TimeoutException {
    // Wait up to one hour
    DbMaintenanceTasks.tryRunDbMaintenanceTask(3600000L, cleanEventsTask);
  }

  /**
   * A store period of zero or less disables cleaning; any positive value permits it.
   */
  public boolean isExecutionAllowed(@NotNull CleanEventsSettings cleanEventsSettings) {
    return cleanEventsSettings.getEventsDaysToStore() > 0;
  }

  /**
   * Both deletes run in one HibernateSession.exec call. The purge time is then recorded in its own
   * transaction, using the moment the deletes finished, not the cutoff.
   */
  private void executeInternal(@NotNull CleanEventsSettings cleanEventsSettings) {
    HibernateSession.exec(() -> {
      purgeUserEvents(calcDateBefore(cleanEventsSettings, UserEvent.class));
      purgeReplicationEvents(calcDateBefore(cleanEventsSettings, ReplicationEvent.class));
    });

    onEventsPurged(new Date());
  }
  
  private void purgeUserEvents(@Nullable Date dateBefore) {
    if (dateBefore == null) {
      if (LOG.isInfoEnabled()) {
        LOG.info("No user events are subject to delete. Purge skipped");
      }
      return;
    }
    if (LOG.isInfoEnabled()) {
      LOG.info("Purging user events before " + DateUtils.TIMESTAMP_FORMAT.format(dateBefore));
    }
    // Attributes are deleted before events, with the same cutoff; each DELETE runs on the
    // session's JDBC connection, and r holds the number of affected rows.
    int r = new QueryBuilder("DELETE FROM UserEventAttribute WHERE date < ?", dateBefore).executeUpdate(HibernateSession.getJDBCConnection());
    if (LOG.isInfoEnabled()) {
      LOG.info("Deleted " + r + " events' attributes");
    }
    r = new QueryBuilder("DELETE FROM UserEvent WHERE date < ?", dateBefore).executeUpdate(HibernateSession.getJDBCConnection());
    if (LOG.isInfoEnabled()) {
      LOG.info("Deleted " + r + " events");
    }
  }

  private void purgeReplicationEvents(@Nullable Date dateBefore) {
    if (dateBefore == null) {
      if (LOG.isInfoEnabled()) {
        LOG.info("No replication events are subject to delete. Purge skipped");
      }
      return;
    }
    if (LOG.isInfoEnabled()) {
      LOG.info("Purging replication events before " + DateUtils.TIMESTAMP_FORMAT.format(dateBefore));
    }
    int r = new QueryBuilder("DELETE FROM ReplicationEvent WHERE date < ?", dateBefore).executeUpdate(HibernateSession.getJDBCConnection());
    if (LOG.isInfoEnabled()) {
      LOG.info("Deleted " + r + " replication events");
    }
  }

  /**
   * The cutoff is now minus eventsDaysToStore. When maxEventDaysToClean is positive, the cutoff is
   * capped at the oldest event's date plus that many days, so one run removes at most that span.
   * Example: store 60, max 7, oldest event 100 days ago; now-60 is compared with now-93 and the
   * result is now-93, so only the oldest week goes.
   */
  @Nullable
  private Date calcDateBefore(@NotNull CleanEventsSettings cleanEventsSettings, Class<? extends RestoEvent> cls) {
    int eventsDaysToStore = cleanEventsSettings.getEventsDaysToStore();
    Date dateBefore = new DateTime().minusDays(eventsDaysToStore).toDate();

    int maxDays = cleanEventsSettings.getMaxEventDaysToClean();
    
    if (maxDays > 0) {
      // Limit the purge to maxDays after the oldest event
      Criteria criteria = HibernateSession.get().createCriteria(cls).setProjection(RestoEvent.DATE.min());
      // The result is null when the table for this event class holds no rows.
      Date minDate = (Date)criteria.uniqueResult();
      if (minDate == null) {
        return null;
      }

      // The oldest event is inside the retention window, so nothing is old enough to delete.
      if (minDate.after(dateBefore)) {
        return null;
      }

      dateBefore = DateUtils.min(dateBefore, DateUtils.toDate(DateUtils.toLocalDateTime(minDate).plusDays(maxDays)));
    }

    return dateBefore;
  }
  
  /**
   * Marks the cafe as updating, sets the last purge time and saves it in one transaction;
   * exceptions are rethrown through RestoException.rethrow.
   */
  private void onEventsPurged(Date lastEventPurgeTime) {
    RestoServiceLocator.get(EntityManager.class).runTransacted(() -> {
              try {
                CafeSetup.getCafe().updating();
                CafeSetup.getCafe().getBackupSettings().setLastEventsPurge(lastEventPurgeTime);
                CafeSetup.getCafe().update();
              } catch (Exception e) {
                throw RestoException.rethrow(e);
              }
            }
    );
  }

  public static EventsCleaner getSingleton() {
    return RestoServiceLocator.get(EventsCleaner.class);
  }
}
