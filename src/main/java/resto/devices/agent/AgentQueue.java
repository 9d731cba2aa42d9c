/*
 * Hands tasks from server code to remote agents through per-agent queues and routes each agent's
 * reply back to the waiting callback. A producer calls putTask or putTaskWithTimeout, which
 * registers a CallbackCaller under the message id and then enqueues the message. The agent polls
 * with an AgentGetTask request, whose visit pulls the next message through getTask and starts a
 * result timer. The agent's later AgentOkResult or AgentErrorResult reaches the matching visit,
 * which removes the CallbackCaller by task id and runs the callback. One singleton holds both
 * maps, and a single daemon scheduler thread fires both kinds of timeout.
 */
package resto.devices.agent;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import resto.NamedThreadFactory;
import resto.RestoProperties;
import resto.brand.out.BrandInfo;
import resto.caller.TerminalSession;
import resto.caller.TerminalSessionImpl;
import resto.core.RestoServiceLocator;
import resto.core.RuntimeManager;
import resto.core.threadpool.ActivityExecutors;
import resto.core.threadpool.BackgroundTaskTracker;
import resto.db.EntityManager;
import resto.db.Guid;
import resto.localization.LocalizationUtil;
import resto.localization.generated.RestoServerErrors;
import resto.localization.generated.RestoServerResources;
import resto.utils.Timeout;
import resto.utils.log4j.RestoLogger;

/**
 * Очередь между сервером и агентом.
 */
@SuppressWarnings("PublicMethodNotExposedInInterface")
public class AgentQueue implements AgentRequestVisitor {
    private static final RestoLogger LOG = RestoLogger.getLogger();

    /**
     * Планировщик.
     */
    private final static ScheduledExecutorService SCHEDULER =
            ActivityExecutors.newScheduledThreadPoolExecutor(1, NamedThreadFactory.singleDaemon("AgentQueue"));
    /**
     * Таймаут на отправку сообщения агентам, сек.
     */
    private final static int REQUEST_TIMEOUT = RestoServiceLocator.get(RestoProperties.class).getAgentQueueRequestTimeout();
    /**
     * Таймаут на получение сообщения от агентов, сек.
     */
    private final static int GET_TIMEOUT = RestoServiceLocator.get(RestoProperties.class).getAgentQueueGetTimeout();
    /**
     * Таймаут ожидания получения результат задачи от агентов, сек.
     */
    private final static int RESULT_TIMEOUT = RestoServiceLocator.get(RestoProperties.class).getAgentQueueResultTimeout();
    /**
     * Мапа очереди задач агента.
     */
    private final Map<Guid, LinkedBlockingQueue<AgentMessage>> mapTaskQueue = new HashMap<>();
    /**
     * Мапа текущих задач.
     */
    private final ConcurrentHashMap<Guid, CallbackCaller> mapTaskProgress = new ConcurrentHashMap<>();
    /**
     * Единственный экземпляр очереди.
     */
    private static AgentQueue ourInstance = new AgentQueue();

    /**
     * Вернет таймаут ожидания получения результат задачи от агентов, сек.
     *
     * @return Таймаут ожидания получения результат задачи от агентов, сек.
     */
    public int getResultTimeout() {
        // RESULT_TIMEOUT is read once from RestoProperties when the class is initialized, so later
        // property changes are not seen here.
        return RESULT_TIMEOUT;
    }

    /**
     * Вернет единственный экземпляр класса.
     *
     * @return Единственный экземпляр класса.
     */
    public static AgentQueue getInstance() {
        return ourInstance;
    }

    /**
     * Private, so ourInstance, created at class load, is the only queue and the only owner of both
     * maps.
     */
    private AgentQueue() {
    }

    /**
     * Вернет очередь задач для агента.
     *
     * @param agentId Id агента.
     * @return Очередь задач для агента.
     */
    private LinkedBlockingQueue<AgentMessage> getTaskQueue(Guid agentId) {
        // The check and the put happen under one lock on the plain HashMap, so two threads asking
        // for a new agent id cannot both create a queue, and every caller for that id gets the
        // same queue instance.
        synchronized (mapTaskQueue) {
            if (!mapTaskQueue.containsKey(agentId)) {
                mapTaskQueue.put(agentId, new LinkedBlockingQueue<>());
            }
            return mapTaskQueue.get(agentId);
        }
    }

    /**
     * Добавляет задачу в очередь, ожидает обработки.
     *
     * @param agentId   Id агента.
     * @param agentTask Задание.
     * @param callback  Коллбек, в который сформирует результ, поступивший с агента.
     * @param <TOkResult> Тип ответа.
     */
    public <TOkResult extends AgentOkResult> void putTask(Guid agentId, AgentMessage<TOkResult> agentTask, Callback<? super TOkResult> callback) {
        // REQUEST_TIMEOUT governs both the wait in the queue and, through the stored
        // CallbackCaller, the wait for the result after an agent fetches the task.
        putTaskWithTimeout(agentId, agentTask, callback, REQUEST_TIMEOUT);
    }

    /**
     * Добавляет задачу в очередь, ожидает обработки.
     *
     * @param agentId      Id агента.
     * @param agentTask    Задание.
     * @param callback     Коллбэк, в который сформирует результ, поступивший с агента.
     * @param timeoutSec   Таймаут ожидания функции, сек.
     * @param <TOkResult> Возвращаемый тип потомка AgentOkResult
     */
    public <TOkResult extends AgentOkResult> void putTaskWithTimeout(
            Guid agentId, final AgentMessage<TOkResult> agentTask, Callback<? super TOkResult> callback, int timeoutSec) {
        final LinkedBlockingQueue<AgentMessage> taskQueue = getTaskQueue(agentId);
        // The callback is registered before the task is enqueued, so an agent that fetches it at
        // once still finds its CallbackCaller in taskToProgress; timeoutSec stored here also
        // becomes the result timer's delay.
        mapTaskProgress.put(agentTask.getId(), new CallbackCaller<>(agentTask, callback, timeoutSec));
        taskQueue.add(agentTask);
        // Queue timer: after timeoutSec the task fails only if it is still queued, that is, no
        // agent fetched it. Example: timeoutSec 30 and an agent fetches at 10 s; remove returns
        // false at 30 s, nothing happens here, and the result timer from taskToProgress applies
        // instead.
        SCHEDULER.schedule(() -> {
            RestoServiceLocator.get(BackgroundTaskTracker.class).setTaskName("CallbackCaller.callFailed(RequestTimedOut)");
            if (taskQueue.remove(agentTask)) {
                // Removing from the concurrent map decides ownership: whichever of a timer or a
                // result visit removes the entry first runs the callback, and the others get null.
                CallbackCaller callbackCaller = mapTaskProgress.remove(agentTask.getId());
                if (callbackCaller != null) {
                    callbackCaller.callFailed(
                            new AgentErrorResult(LocalizationUtil.getMessage(RestoServerErrors.RequestTimedOut, timeoutSec, BrandInfo.POS_AGENT)));
                }
                if (LOG.isInfoEnabled()) {
                    LOG.info("Task was removed because no response was received within timeout: " + agentTask);
                }
            }
        }, timeoutSec, TimeUnit.SECONDS);
    }

    /**
     * Вернет задачу с очереди.
     *
     * @param agentId Id агента.
     * @return Задание для агента, либо ответ о таймауте или ошибке.
     */
    public ServerResponse getTask(Guid agentId) {
        try {
            LinkedBlockingQueue<AgentMessage> taskQueue = getTaskQueue(agentId);
            // Waits up to GET_TIMEOUT seconds, polling one second at a time, so the loop also ends
            // within about a second after RuntimeManager stops working; if no task arrives, a
            // TimeoutResponse is returned.
            Timeout timeout = new Timeout(GET_TIMEOUT, TimeUnit.SECONDS);
            //noinspection ConstantConditions
            while (!timeout.occured() && RestoServiceLocator.get(RuntimeManager.class).isWorking()) {
                AgentMessage agentTask = taskQueue.poll(1, TimeUnit.SECONDS);
                if (agentTask != null) {
                    // Starts the result timer as the task leaves the queue; the CallbackCaller
                    // stays in mapTaskProgress until a result visit or that timer removes it.
                    taskToProgress(agentTask.getId());
                    return agentTask;
                }
            }
            return new TimeoutResponse();
        } catch (InterruptedException ignored) {
            // An interrupted wait is answered with an ErrorResponse to the agent instead of an
            // exception.
            return new ErrorResponse(LocalizationUtil.getMessage(RestoServerResources.Agent_request_interrupted));
        }
    }

    /**
     * Перемещает задачу в пулл выполняемых.
     *
     * @param taskId Id задачи.
     */
    private void taskToProgress(Guid taskId) {
        // Reads without removing, because the entry must stay for the agent's result visit.
        CallbackCaller callbackCaller = mapTaskProgress.get(taskId);
        long delay = callbackCaller.getTimeoutMillis();
        // The stored timeout is passed to schedule in seconds: with a stored 30, the task fails 30
        // seconds after the fetch unless a result removes the entry first.
        SCHEDULER.schedule(() -> {
            RestoServiceLocator.get(BackgroundTaskTracker.class).setTaskName("CallbackCaller.callFailed(AgentTimeOut)");
            // Null here means a result visit already took the entry, so nothing is reported.
            CallbackCaller callback = mapTaskProgress.remove(taskId);
            if (callback != null) {
                callback.callFailed(
                        new AgentErrorResult(LocalizationUtil.getMessage(RestoServerResources.Agent_timeout, callback.getTimeoutMillis(), BrandInfo.POS_AGENT)));
            }
        }, delay, TimeUnit.SECONDS);
    }

    @Override
    public ServerResponse visit(AgentGetTask request) {
        // Delegates to the singleton's getTask, so the calling thread may block for up to
        // GET_TIMEOUT seconds.
        ServerResponse response = getInstance().getTask(request.getAgentId());
        if (LOG.isDebugEnabled()) {
            LOG.debug("Sending a response to agent: " + request.getAgentId() + " (" + request.getName() + ").");
        }
        return response;
    }

    @Override
    public ServerResponse visit(AgentErrorResult result) {
        // Matches the error to its task by task id; null means a timer already failed the task or
        // the id is unknown, and only a log line is written.
        CallbackCaller callback = mapTaskProgress.remove(result.getTaskId());
        if (callback != null) {
            if (LOG.isDebugEnabled()) {
                LOG.debug("Agent: " + result.getAgentId() + " (" + result.getName() + ") has completed a task with errors.");
            }
            callback.callFailed(result);
        } else if (LOG.isInfoEnabled()) {
            LOG.info("Agent: " + result.getAgentId() + " (" + result.getName() + ") has completed a task with errors, but callback was not found.");
        }
        // The agent gets an empty ServerResponse whether or not a callback was found.
        return new ServerResponse();
    }

    /**
     * The cast only fixes the generic type; the result's real type is checked in
     * AgentMessage.checkAndCall, which turns a mismatch into callback.failed.
     */
    @Override
    public ServerResponse visit(AgentOkResult result) {
        //noinspection unchecked
        CallbackCaller<AgentOkResult> callback = (CallbackCaller<AgentOkResult>) mapTaskProgress.remove(result.getTaskId());
        if (callback != null) {
            if (LOG.isDebugEnabled()) {
                LOG.debug("Agent: " + result.getAgentId() + " (" + result.getName() + ") has completed a task successfuly.");
            }
            callback.callCompleted(result);
        } else if (LOG.isInfoEnabled()) {
            LOG.info("Agent: " + result.getAgentId() + " (" + result.getName() + ") has completed a task successfuly, but callback was not found.");
        }
        return new ServerResponse();
    }

    /**
     * Вспомогательный класс для помещения в таскПрогресс.
     * Содержит терминальный сеанс, в котором вызывается callback, типизированный callback и AgentMessage.
     *
     * @param <T> Тип ответа.
     */
    private static class CallbackCaller<T extends AgentOkResult> {
        /**
         * Terminal session of the thread that registered the task, captured at construction and
         * reinstated around the callback, which later runs on a scheduler or request thread.
         */
        private TerminalSession session;
        private AgentMessage<T> message;
        private Callback<? super T> callback;
        /**
         * Delay for the result timer; taskToProgress passes it to the scheduler in seconds.
         */
        private long timeoutMillis;

        /**
         * Defaults the result delay to RESULT_TIMEOUT.
         */
        public CallbackCaller(AgentMessage<T> message, Callback<? super T> callback) {
            this.message = message;
            this.callback = callback;
            session = TerminalSessionImpl.get();
            timeoutMillis = RESULT_TIMEOUT;
        }

        public CallbackCaller(AgentMessage<T> message, Callback<? super T> callback, long timeoutMillis) {
            this.message = message;
            this.callback = callback;
            session = TerminalSessionImpl.get();
            this.timeoutMillis = timeoutMillis;
        }

        /**
         * With no callback registered, the result is dropped.
         */
        public void callCompleted(final AgentOkResult result) {
            if (callback == null) {
                return;
            }
            Runnable runnable = () -> {
                // Swaps in the captured session and restores the previous one in finally, so the
                // worker thread's own session is back even if the callback throws.
                TerminalSession oldSession = TerminalSessionImpl.setSession(session);
                try {
                    message.checkAndCall(result, callback);
                } finally {
                    TerminalSessionImpl.setSession(oldSession);
                }
            };
            exec(runnable);
        }

        private void exec(final Runnable runnable) {
            // callCompleted and callFailed both run their callback through
            // EntityManager.runTransacted.
            RestoServiceLocator.get(EntityManager.class).runTransacted(runnable);
        }

        public void callFailed(final AgentErrorResult result) {
            if (callback == null) {
                return;
            }
            exec(() -> {
                TerminalSession oldSession = TerminalSessionImpl.setSession(session);
                try {
                    callback.failed(result);
                } finally {
                    TerminalSessionImpl.setSession(oldSession);
                }
            });
        }

        public long getTimeoutMillis() {
            return timeoutMillis;
        }
    }
}
