/*
 * Buffers JavaScript snippets in an unbounded thread-safe queue. add appends a snippet, poll waits
 * a bounded time for one, and pollAll drains them all into a single script.
 */
package resto.caller;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import resto.RestoException;
import resto.utils.log4j.RestoLogger;

public class EventQueue {
    private static final RestoLogger LOG = RestoLogger.getLogger();

    private BlockingQueue<String> queue = new LinkedBlockingQueue<String>();

    public String poll(int timeout) {
        try {
            // The timeout is in milliseconds, and the result is null if nothing arrives in time.
            // An interrupt is handed to RestoException.rethrow.
            return queue.poll(timeout, TimeUnit.MILLISECONDS);
        }
        catch (InterruptedException e) {
            throw RestoException.rethrow(e);
        }
    }

    public void add(String js) {
        if (LOG.isDebugEnabled())
            LOG.debug("add to queue: " + js);
        queue.add(js);
    }

    public String pollAll() {
        List<String> events = new ArrayList<String>();
        queue.drainTo(events);
        // An empty queue yields null, not an empty string.
        if (events.isEmpty())
            return null;
        else {
            StringBuilder builder = new StringBuilder();
            // Each snippet gets its own try/catch, so one failing snippet reports through
            // clientError and the rest still run.
            for (String e : events) {
                builder.append("try { ");
                builder.append(e);
                builder.append(" } catch (e) {if (e && e.message) clientError(e.message)}\n");
            }
            return builder.toString();
        }
    }
}
