/*
 * Starts the shared server and attaches a capturing appender to the ActivityManager logger. It
 * then polls for up to 75 seconds until a dump written by the scheduler thread appears. The server
 * is started before the appender is added, so events logged during startup are not captured.
 */
package resto.monitoring.activity;

import static org.junit.Assert.assertTrue;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.log4j.AppenderSkeleton;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.spi.LoggingEvent;
import org.junit.Test;

import resto.StartedServer;

/** Запущенный сервер сам, по расписанию taskScheduler из core.xml, пишет дамп активности (ActivityDumpJob) в журнал ActivityManager. */
public class ActivityDumpJobTest {

    @Test
    public void startedServerWritesActivityDumpOnSchedule() throws Exception {
        StartedServer.start();
        // The scheduler thread appends while the test thread streams the list. A copy-on-write
        // list keeps that from throwing ConcurrentModificationException.
        List<LoggingEvent> events = new CopyOnWriteArrayList<>();
        Logger activityLog = Logger.getLogger(ActivityManager.class.getName());
        // TRACE lets events at any level reach the appender, whichever level the dump is logged
        // at.
        activityLog.setLevel(Level.TRACE);
        activityLog.addAppender(new AppenderSkeleton() {
            @Override
            protected void append(LoggingEvent event) {
                events.add(event);
            }

            @Override
            public void close() {
            }

            @Override
            public boolean requiresLayout() {
                return false;
            }
        });
        // задача идёт раз в минуту с подъёма контекста
        long end = System.currentTimeMillis() + 75_000;
        while (System.currentTimeMillis() < end && events.stream().noneMatch(ActivityDumpJobTest::isScheduledDump)) {
            Thread.sleep(500);
        }
        // Every captured event is printed in the message, so a failure shows what was logged
        // instead.
        assertTrue(events.toString(), events.stream().anyMatch(ActivityDumpJobTest::isScheduledDump));
    }

    private static boolean isScheduledDump(LoggingEvent event) {
        // The thread-name prefix separates scheduled runs from dumps logged on other threads. The
        // text check then picks the dump itself.
        return event.getThreadName().startsWith("taskScheduler") && event.getRenderedMessage().contains("Active requests");
    }
}
