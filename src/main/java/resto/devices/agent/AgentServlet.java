/*
 * Accepts XML requests from device agents over HTTP, keeps each agent's database record current,
 * and tracks each agent's request activity in memory so agents that go silent can be expired.
 * process reads the body, rewrites loopback addresses to the caller's address and hands the
 * request to processRequest. processRequest creates or refreshes the Agent and reactivates its
 * terminals in a transaction, then runs the request against AgentQueue. onRequestStarted and
 * onRequestFinished bracket each processed request in the shared AGENT_STATISTICS map, and a
 * periodic task reads that map to delete, or mark deleted, agents idle for more than ten seconds.
 * Every access to the map locks it.
 */
package resto.devices.agent;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.xml.stream.XMLStreamException;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.xml.sax.InputSource;

import resto.RestoRuntimeManager;
import resto.core.RestoServiceLocator;
import resto.core.RuntimeManager;
import resto.core.threadpool.BackgroundTaskTracker;
import resto.db.EntityManager;
import resto.db.Guid;
import resto.db.XMLConverter;
import resto.devices.AgentDevice;
import resto.devices.Terminal;
import resto.rpc.ServicesServlet;
import resto.utils.FileUtil;
import resto.utils.log4j.RestoLogger;
import resto.web.RestoServlet;

public class AgentServlet extends RestoServlet {

    private static final RestoLogger LOG = RestoLogger.getLogger();

    // Если в течение 10 секунд сервер не получает ни одного сообщения от агента, то
    // считается, что агент более не подключен к серверу.
    private static final int AGENT_OFFLINE_TIMEOUT_SEC = 10;

    /**
     * In-memory statistics keyed by agent id, created on demand by getStatistics and removed only
     * when deleteDeadAgents physically deletes an agent.
     */
    private static final Map<Guid, AgentStatistics> AGENT_STATISTICS = new HashMap<>();

    /**
     * Besides the normal servlet setup, registers scheduleAgentExpirationTask as an EntityManager
     * entity-load listener.
     */
    @Override
    public void init(ServletConfig config) throws ServletException {
        super.init(config);

        RestoServiceLocator.get(RuntimeManager.class).startupLater(true);

        RestoServiceLocator.get(EntityManager.class).addEntityLoadListener(AgentServlet::scheduleAgentExpirationTask);
    }

    /**
     * Runs deleteDeadAgents in a transaction after an initial delay of 30000 and then every 15000,
     * in whatever units RuntimeManager uses. A pass is skipped while the runtime is not working,
     * and errors are logged instead of leaving the task. The shutdown listener cancels the task
     * with interruption.
     */
    private static void scheduleAgentExpirationTask() {
        ScheduledFuture<?> task = RestoServiceLocator.get(RuntimeManager.class).scheduleAtFixedRate(() -> {
            RestoServiceLocator.get(BackgroundTaskTracker.class).setTaskName("AgentServlet.deleteDeadAgents");
            try {
                if (RestoServiceLocator.get(RestoRuntimeManager.class).isWorking()) {
                    RestoServiceLocator.get(EntityManager.class).runTransacted(AgentServlet::deleteDeadAgents);
                }
            } catch (Throwable e) {
                LOG.error.format(e, "Internal error");
            }
        }, 30000, 15000);

        RestoServiceLocator.get(RuntimeManager.class).addShutdownListener(() -> task.cancel(true));
    }

    /**
     * An agent that has made no request since this class was loaded gets a fresh entry here with
     * last request time zero, so it counts as silent at once. Agents without live devices are
     * deleted and their statistics removed. Agents that have devices are only marked deleted,
     * once, and keep their entry.
     */
    private static void deleteDeadAgents() {
        for (Agent agent : getAgentList()) {
            AgentStatistics statistics = getStatistics(agent.getId());

            // A request still in progress keeps the agent alive, whatever its last request time.
            if (statistics.getRequestCount() > 0) {
                continue;
            }

            // Whole seconds since the last request started or finished. For example, a last
            // request at 1000 and now 1011 gives 11, which exceeds the limit, while 1010 gives
            // exactly 10 and keeps the agent.
            long after = System.currentTimeMillis() / 1000L - statistics.getLastRequestTime();
            if (after <= AGENT_OFFLINE_TIMEOUT_SEC) {
                continue;
            }

            if (!hasDevices(agent)) {
                agent.delete();
                onAgentDeleted(agent);
                if (LOG.isInfoEnabled()) {
                    LOG.info("Agent: " + agent.getId() + " (" + agent.getName() + ") did not connect for more than " +
                            AGENT_OFFLINE_TIMEOUT_SEC + " seconds. It has no devices, so it was deleted.");
                }
            } else {
                if (!agent.isDeleted()) {
                    agent.markDeleted();
                    if (LOG.isInfoEnabled()) {
                        LOG.info("Agent: " + agent.getId() + " (" + agent.getName() + ") did not connect for more than " +
                                AGENT_OFFLINE_TIMEOUT_SEC + " seconds. It has devices and so it was marked as deleted.");
                    }
                }
            }
        }
    }

    private static AgentStatistics getStatistics(Guid id) {
        synchronized (AGENT_STATISTICS) {
            if (!AGENT_STATISTICS.containsKey(id)) {
                AGENT_STATISTICS.put(id, new AgentStatistics());
            }
            return AGENT_STATISTICS.get(id);
        }
    }

    /**
     * Deleted devices are skipped, so an agent whose devices are all deleted counts as having
     * none.
     */
    private static boolean hasDevices(Agent agent) {
        for (AgentDevice device : RestoServiceLocator.get(EntityManager.class).getAll(AgentDevice.class)) {
            if (device.isDeleted()) {
                continue;
            }

            if (agent.getId().equals(device.getAgentId())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Reads the whole body into memory first so the same bytes can be both logged and parsed. An
     * unparseable body ends with HTTP 400 carrying the exception message, and nothing is
     * processed. On success the ServerResponse is written back as UTF-8 XML with caching disabled.
     */
    @Override
    protected void process(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException, XMLStreamException {
        AgentRequest agentRequest;

        InputStream in = request.getInputStream();
        try {
            byte[] bytes = FileUtil.loadStream(in);
            if (LOG.isDebugEnabled()) {
                LOG.debug("Processing agent request " + request.getRemoteAddr() + ": " + new String(bytes, "UTF-8"));
            }
            agentRequest = XMLConverter.INSTANCE.fromInputSource(
                    AgentRequest.class,
                    new InputSource(new ByteArrayInputStream(bytes)));
        } catch (Exception e) {
            LOG.warn.format("Cannot parse agent request %s: %s", request.getRemoteAddr(), e);
            response.sendError(HttpServletResponse.SC_BAD_REQUEST, e.getMessage());
            return;
        }

        //если в сообщении агента содержатся ссылки на localhost, проверить и исправить на внешний
        Collection<String> addresses = new ArrayList<>(agentRequest.getAddresses());
        // Loops over the request's own list while editing the copy, so removals cannot disturb the
        // loop. A rewritten address moves to the end of the collection, and null entries stay in
        // the copy untouched.
        for (String address : agentRequest.getAddresses()) {
            if (address == null) continue;
            if (address.startsWith("http://127.0.0.1")) {
                addresses.remove(address);
                addresses.add(replaceAddressInAgentUrl(request.getRemoteAddr(), address));
            }
        }
        agentRequest.setAddresses(addresses);

        ServerResponse serverResponse = processRequest(agentRequest);

        String xml = XMLConverter.INSTANCE.getXml(ServerResponse.class, serverResponse);
        if (LOG.isDebugEnabled()) {
            LOG.debug("Sending response to agent " + agentRequest.getName() + "/" + agentRequest.getAgentId()
                    + ": " + xml);
        }

        response.setContentType("text/xml");
        response.addHeader("Cache-Control", "no-cache");
        response.setCharacterEncoding("UTF-8");
        response.getWriter().write(xml);
    }

    private static String replaceAddressInAgentUrl(String addr, String url) {
        Matcher matcher = Pattern.compile("http://([\\w\\.\\d]+)(:\\d+)?").matcher(url);
        if (matcher.matches()) {
// адрес с учетом протокола(http://) и порта
            return "http://" + addr + (matcher.group(2) != null ? matcher.group(2) : "");
        }

        return url;
    }

    /**
     * Inside one transaction, looks the agent up by id: it is created and saved when absent,
     * otherwise its name is refreshed and its deleted flag cleared; its terminals are then
     * reactivated. Statistics bracket the processing in try/finally, so the in-flight count drops
     * again even when process throws.
     */
    public static ServerResponse processRequest(final AgentRequest agentRequest) {
        final EntityManager em = RestoServiceLocator.get(EntityManager.class);
// Get local agent and update its info.
        Agent agent = em.callTransacted(() -> {
            Agent agentEntity = em.get(Agent.class, agentRequest.getAgentId());
            if (agentEntity == null) {
                agentEntity = new Agent(agentRequest.getAgentId(), agentRequest.getName());
                agentEntity.save();
            } else {
                agentEntity.setNameLocal(agentRequest.getName());
                agentEntity.setDeleted(false);
            }
/*
активация терминалов агента
 */
            undeleteTerminal(agentEntity);

            Collection<String> agentAddresses = agentRequest.getAddresses();
            // An empty address list leaves the previously stored addresses in place.
            if (!agentAddresses.isEmpty()) {
                agentEntity.setAddresses(agentAddresses);
            }
            return agentEntity;
        });

// Process request.
        try {
            onRequestStarted(agent, agentRequest.getLocalTime());
            return agentRequest.process(AgentQueue.getInstance());
        } finally {
            if (agent != null) {
                onRequestFinished(agent);
            }
        }
    }

    /**
     * Clears the deleted flag on every terminal whose agent id matches, whether or not the flag
     * was set.
     */
    private static void undeleteTerminal(Agent agentEntity) {
        for (Terminal terminal : RestoServiceLocator.get(EntityManager.class).getAll(Terminal.class)) {
            if (!agentEntity.getId().equals(terminal.getAgentId())) continue;

            terminal.setDeleted(false);
        }
    }

    private static void onRequestStarted(Agent agent, long localTime) {
        synchronized (AGENT_STATISTICS) {
            AgentStatistics statistics = getStatistics(agent.getId());
            statistics.setLastRequestTime(System.currentTimeMillis() / 1000L);
            statistics.incrementRequestCount();
            // Server time in whole seconds minus the agent's reported local time; for example,
            // server 1000 and agent 995 give 5.
            statistics.setTimeDelta(System.currentTimeMillis() / 1000L - localTime);
        }
    }

    /**
     * Also refreshes the last request time, so the ten-second idle window counts from the end of
     * the request.
     */
    private static void onRequestFinished(Agent agent) {
        synchronized (AGENT_STATISTICS) {
            AgentStatistics statistics = getStatistics(agent.getId());
            statistics.setLastRequestTime(System.currentTimeMillis() / 1000L);
            statistics.decrementRequestCount();
        }
    }

    private static void onAgentDeleted(Agent agent) {
        synchronized (AGENT_STATISTICS) {
            AGENT_STATISTICS.remove(agent.getId());
        }
    }

    /**
     * Returns 0 for an agent that has made no request yet, because getStatistics creates a fresh
     * entry.
     */
    public static long getAgentDelta(Guid id) {
        return getStatistics(id).getTimeDelta();
    }

    @NotNull
    public static Collection<String> getAgentAddresses(@Nullable Guid id) {
        if (id == null || Objects.equals(id, Guid.EMPTY)) {
            return Collections.emptyList();
        }
        final EntityManager em = RestoServiceLocator.get(EntityManager.class);
// Get local agent and its address.
        Agent agent = em.get(Agent.class, id);
        if (agent == null) {
            return Collections.emptyList();
        }
        Collection<String> addresses = new ArrayList<>(agent.getAddresses());
        for (String address : agent.getAddresses()) {
            if (address.startsWith("http://localhost") || address.startsWith("http://127.0.0.1")) {
                HttpServletRequest httpRequest = ServicesServlet.getHttpRequest();
                if (httpRequest != null) {
                    addresses.remove(address);
                    addresses.add(replaceAddressInAgentUrl(httpRequest.getLocalAddr(), address));
                }
            }
        }
        return addresses;
    }

    /**
     * Returns a new set copied from all Agent entities, so callers iterate a snapshot.
     */
    public static Set<Agent> getAgentList() {
        return new HashSet<>(RestoServiceLocator.get(EntityManager.class).getAll(Agent.class));
    }

    /**
     * Counters for one agent. Updates run under the AGENT_STATISTICS lock, while the atomic and
     * volatile fields let reads happen outside it.
     */
    private static class AgentStatistics {

        private AtomicInteger requestCount = new AtomicInteger();
        private volatile long lastRequestTime;
        private volatile long timeDelta;

        public long getLastRequestTime() {
            return lastRequestTime;
        }

        public void setLastRequestTime(long lastRequestTime) {
            this.lastRequestTime = lastRequestTime;
        }

        public int getRequestCount() {
            return requestCount.get();
        }

        public void incrementRequestCount() {
            requestCount.incrementAndGet();
        }

        public void decrementRequestCount() {
            requestCount.decrementAndGet();
        }

        public long getTimeDelta() {
            return timeDelta;
        }

        public void setTimeDelta(long timeDelta) {
            this.timeDelta = timeDelta;
        }
    }
}
