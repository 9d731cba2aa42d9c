/*
 * Exposes remote operations, published under the name "agent", that manage devices run by agents.
 * These operations query agents for their device lists; add, set up, test, start, stop and remove
 * devices; control terminal access and tokens; and issue cash-register tokens. Agent work follows
 * one pattern: a message or task is put on the AgentQueue singleton for an agent id together with
 * a callback, and the calling thread blocks until that callback yields a result or its timeout
 * passes. Operations marked NotTransacted open their own EntityManager transactions around entity
 * reads and changes, and fire BackEvents from inside them. A single daemon executor runs the
 * entity update that follows a cash-register token refresh.
 */
package resto.config;

import com.google.common.collect.Iterables;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.Collection;
import java.util.Date;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentSkipListSet;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;

import resto.DisplayableException;
import resto.NamedThreadFactory;
import resto.caller.Arg;
import resto.caller.Op;
import resto.core.EntityUtil;
import resto.core.RestoServiceLocator;
import resto.core.threadpool.ActivityExecutors;
import resto.db.ByValue;
import resto.db.EntityManager;
import resto.db.Guid;
import resto.delivery.terminal.DeliveryTerminal;
import resto.devices.AgentDevice;
import resto.devices.CashRegister;
import resto.devices.CashRegisterConnectingStatus;
import resto.devices.CashRegisterToken;
import resto.devices.CashRegisterTokensDao;
import resto.devices.PowerDevice;
import resto.devices.Terminal;
import resto.devices.TerminalTokenManager;
import resto.devices.agent.Agent;
import resto.devices.agent.AgentDeviceInfo;
import resto.devices.agent.AgentErrorResult;
import resto.devices.agent.AgentInfo;
import resto.devices.agent.AgentMessage;
import resto.devices.agent.AgentMsgStart;
import resto.devices.agent.AgentMsgStop;
import resto.devices.agent.AgentOkNeedStartDeviceResult;
import resto.devices.agent.AgentOkResult;
import resto.devices.agent.AgentPostResult;
import resto.devices.agent.AgentQueue;
import resto.devices.agent.AgentRequest;
import resto.devices.agent.AgentServlet;
import resto.devices.agent.AgentTask;
import resto.devices.agent.AsyncCallback;
import resto.devices.agent.Callback;
import resto.devices.agent.DeviceSettings;
import resto.devices.agent.FontsList;
import resto.devices.agent.PrinterList;
import resto.devices.agent.ServerResponse;
import resto.devices.agent.VideoDeviceList;
import resto.event.BackEvents;
import resto.event.FrontEvents;
import resto.front.print.DeviceTestKind;
import resto.licensing.LicenseService;
import resto.localization.LocalizationUtil;
import resto.localization.generated.RestoServerErrors;
import resto.localization.generated.RestoServerResources;
import resto.rpc.LongPolling;
import resto.rpc.NotTransacted;
import resto.rpc.RemoteService;
import resto.rpc.VisibleForFront;
import resto.uoc.UocService;
import resto.utils.Pair;
import resto.utils.log4j.RestoLogger;
import resto.web.LauncherServlet;

@RemoteService(name = "agent")
public class AgentService {

    private static final RestoLogger LOG = RestoLogger.getLogger();

    public static final Guid AGENT_ID = Guid.parseUUID("11111111-0000-0000-0000-000000000001");

    public static final Guid VIDEO_ID = Guid.parseUUID("11111111-0000-0000-0000-000000000002");

    /**
     * Sixty seconds. Used by the two-argument sendAgentMessage, executeDeviceTask,
     * getVideoDeviceList and getFontNamesForPrinting.
     */
    private static final int DEFAULT_TIMEOUT_MILLIS = 60 * 1000;

    /**
     * Three times the default, so 180,000 ms. getPrinterList gives the callback this value and
     * gives the queue 180 seconds.
     */
    private static final int GET_PRINTERS_TIMEOUT_MILLIS = 3 * DEFAULT_TIMEOUT_MILLIS;

    /**
     * One daemon thread, so queued entity updates run one after another and never keep the JVM
     * alive; in this class only refreshCashRegisterToken submits work here.
     */
    private static final ScheduledExecutorService EXECUTOR_SERVICE = ActivityExecutors.newScheduledThreadPoolExecutor(
            1, NamedThreadFactory.singleDaemon("UocEntitiesUpdate-2")
    );

    /**
     * Queries every live agent in parallel and returns whatever device lists arrive within 15
     * seconds. Ids that are missing or whose agent is deleted are dropped first, and an agent that
     * fails or is late is simply absent from the result. An empty or fully filtered input gives a
     * latch of zero, so the method returns an empty set at once.
     */
    @Op
    @NotTransacted
    public static Collection<AgentInfo> getAgentInfo(@Arg("agentIds") Set<Guid> agentIds)
            throws InterruptedException
    {
        EntityManager em = RestoServiceLocator.get(EntityManager.class);
        Collection<Guid> agentIdsToProcess = em.callTransacted(() -> {
            final Iterable<Guid> notDeletedAgentIds = Iterables.filter(agentIds, id -> {
                final Agent agent = em.get(Agent.class, id);
                return agent != null && !agent.isDeleted();
            });
            // Iterables.filter is lazy, so copying into a HashSet here forces the em.get lookups
            // to run while the transaction is still open.
            return Sets.newHashSet(notDeletedAgentIds);
        });

        // A thread-safe set, so callbacks completing concurrently can add to it without extra
        // locking.
        final Collection<AgentInfo> resultAgentInfos = Sets.newSetFromMap(new ConcurrentHashMap<>());
        Collection<Guid> agentIdsLeft = new ConcurrentSkipListSet<>(agentIdsToProcess);
        // The latch is sized to the number of agents, and each agent's callback counts it down
        // exactly once, on success or on failure.
        CountDownLatch doneAgentProcessingSignal = new CountDownLatch(agentIdsToProcess.size());
        for (final Guid agentId : agentIdsToProcess) {
            AgentQueue.getInstance().putTask(agentId, new GetDeviceListTask(), new Callback<AgentInfo>() {
                @Override
                public void completed(final AgentInfo result) {
                    resultAgentInfos.add(result);
                    agentIdsLeft.remove(agentId);
                    doneAgentProcessingSignal.countDown();
                }

                @Override
                public void failed(final AgentErrorResult result) {
                    agentIdsLeft.remove(agentId);
                    doneAgentProcessingSignal.countDown();
                }
            });
        }

        // The boolean from await is ignored. After 15 seconds the method returns partial results,
        // and a callback that fires later still adds to the same set that was already returned.
        doneAgentProcessingSignal.await(15, TimeUnit.SECONDS);
        // Only agents with no callback yet remain here, because failed agents were removed in
        // failed() and so are not logged as silent.
        if (!agentIdsLeft.isEmpty()) {
            LOG.warn.format("These agents didn't respond: %s", agentIdsLeft);
        }

        return resultAgentInfos;
    }

    private static <TOkResult extends AgentOkResult> AgentPostResult sendAgentMessage(
            Guid agentId, AgentMessage<TOkResult> msg
    ) throws InterruptedException {
        return sendAgentMessage(agentId, msg, DEFAULT_TIMEOUT_MILLIS);
    }

    /**
     * The task is enqueued with an AsyncCallback bound to timeoutMillis, and the thread then
     * blocks in waitAnyResult until the agent answers or the timeout passes.
     */
    private static <TOkResult extends AgentOkResult> AgentPostResult sendAgentMessage(
            Guid agentId, AgentMessage<TOkResult> msg, int timeoutMillis
    ) throws InterruptedException {
        final AsyncCallback<TOkResult> callback = new AsyncCallback<>(timeoutMillis);
        AgentQueue.getInstance().putTask(agentId, msg, callback);
        return callback.waitAnyResult();
    }

    @Op
    @NotTransacted
    @VisibleForFront(impersonationMode = VisibleForFront.ImpersonationMode.REQUIRED)
    public static void addDevice(@Arg("device") final ByValue<AgentDevice> device) {
        final AgentDevice agentDevice = device.value();
        final EntityManager em = RestoServiceLocator.get(EntityManager.class);
        em.runTransacted(() -> {
            if (em.<AgentDevice>get(AgentDevice.class, agentDevice.getId()) != null) {
                AgentDevice createdDevice = EntityUtil.updateEntity(device);
                createdDevice.setDeleted(false);
                createdDevice.afterCreated();
                createdDevice.setAgentId(agentDevice.getAgentId());
            } else {
                AgentDevice createdDevice = EntityUtil.saveEntity(device);
                createdDevice.afterCreated();
            }
            BackEvents.fireDeviceCreated(device.value());
       });
    }

    @Op
    @NotTransacted
    @VisibleForFront(impersonationMode = VisibleForFront.ImpersonationMode.REQUIRED)
    public static AgentPostResult executeDeviceTest(
        @Arg("deviceId") Guid deviceId,
        @Arg("testKind") DeviceTestKind testKind
    ) throws InterruptedException {
        final EntityManager em = RestoServiceLocator.get(EntityManager.class);
        final AsyncCallback<AgentOkResult> callback = new AsyncCallback<>(30000);
        em.runTransacted(() -> {
            final AgentDevice device = em.get(AgentDevice.class, deviceId);
            if (device == null) {
                processNonExistingDevice(deviceId, callback);
            } else {
                device.executeDeviceTest(callback, testKind);
            }
            BackEvents.fireDeviceTested(device);
        });
        return callback.waitAnyResult();
    }

    @Op
    @NotTransacted
    public static AgentPostResult executePowerDeviceTest(
            @Arg("channel") int channel, @Arg("enable") boolean enable, @Arg("deviceId") Guid deviceId
    ) throws InterruptedException {
        final EntityManager em = RestoServiceLocator.get(EntityManager.class);
        final AsyncCallback<AgentOkResult> callback = new AsyncCallback<>(30000);
        em.runTransacted(() -> {
            final PowerDevice device = em.get(PowerDevice.class, deviceId);
            if (device == null) {
                processNonExistingDevice(deviceId, callback);
            } else {
                device.executeDeviceTest(channel, enable, callback);
            }
            BackEvents.fireDeviceTested(device);
        });
        return callback.waitAnyResult();
    }

    @Op
    @NotTransacted
    @VisibleForFront(impersonationMode = VisibleForFront.ImpersonationMode.REQUIRED)
    public static AgentPostResult executeDeviceTask(
            @Arg("agentId") Guid agentId, @Arg("task") AgentTask task
    ) throws InterruptedException {
        return sendAgentMessage(agentId, task, DEFAULT_TIMEOUT_MILLIS);
    }

    @Op
    @NotTransacted
    public static <TOkResult extends AgentOkResult> AgentPostResult executeDeviceTaskWithTimeout(
            @Arg("agentId") Guid agentId,
            @Arg("task") AgentTask task,
            @Arg("timeoutMillis") int timeoutMillis
    ) throws InterruptedException {
        // Example: with timeoutMillis 2500 the callback waits 2500 ms and the queue gets 2
        // seconds; any value below 1000 gives the queue 0.
        final AsyncCallback<TOkResult> callback = new AsyncCallback<>(timeoutMillis);
        // the queue timeout is given in seconds
        AgentQueue.getInstance().putTaskWithTimeout(agentId, task, callback, timeoutMillis / 1000);
        return callback.waitAnyResult();
    }

    /**
     * Resolves the callback at once with a localized error that names the missing id, instead of
     * leaving it to time out.
     */
    private static void processNonExistingDevice(Guid deviceId, AsyncCallback<AgentOkResult> callback) {
        callback.failed(
                new AgentErrorResult(
                        LocalizationUtil.getMessage(RestoServerResources.Agent_device_not_found_by_id, deviceId)
                )
        );
    }

    @Op
    @NotTransacted
    public static AgentPostResult stopDeviceAgent(
            @Arg("agentId") Guid agentId, @Arg("deviceId") Guid deviceId
    ) throws InterruptedException {
        final AgentPostResult postResult = sendAgentMessage(agentId, new AgentMsgStop(deviceId));
        final EntityManager em = RestoServiceLocator.get(EntityManager.class);
        em.runTransacted(() -> {
            final AgentDevice device = em.get(AgentDevice.class, deviceId);
            if (device != null) {
                BackEvents.fireDeviceStopped(device);
            }
        });
        return postResult;
    }

    @Op
    @NotTransacted
    public static AgentPostResult startDeviceAgent(
            @Arg("agentId") Guid agentId, @Arg("deviceId") Guid deviceId
    ) throws InterruptedException {
        final AgentPostResult postResult = sendAgentMessage(agentId, new AgentMsgStart(deviceId));
        final EntityManager em = RestoServiceLocator.get(EntityManager.class);
        em.runTransacted(() -> {
            final AgentDevice device = em.get(AgentDevice.class, deviceId);
            if (device != null) {
                BackEvents.fireDeviceStarted(device);
            }
        });
        return postResult;
    }

    /**
     * Must run inside a transaction, and both callers wrap it in callTransacted. It returns true
     * only when a live device is turned into a deleted one; a missing or already deleted id gives
     * false, so repeating the call changes nothing.
     */
    private static boolean removeDeviceServer(final Guid deviceId) {
        final AgentDevice device = RestoServiceLocator.get(EntityManager.class).get(AgentDevice.class, deviceId);
        if (device != null && !device.isDeleted()) {
            device.detachAndMarkDeleted();
            BackEvents.fireDeviceDeleted(device);
            return true;
        } else {
            return false;
        }
    }

    @Op
    @NotTransacted
    public static Map<Guid, Boolean> removeDevices(@Arg("devices") Set<Guid> devices) throws InterruptedException {
        final Map<Guid, Boolean> result = Maps.newHashMap();
        for (Guid deviceId : devices) {
            final Boolean deleteServerResult = RestoServiceLocator.get(EntityManager.class).callTransacted(() -> {
                return removeDeviceServer(deviceId);
            });
            if (deleteServerResult) {
                // Only a device that was just deleted and is a Terminal releases its license
                // connections, keyed by its launcher id.
                final AgentDevice device = RestoServiceLocator.get(EntityManager.class).get(AgentDevice.class,
                        deviceId);
                if (device instanceof Terminal) {
                    final Terminal terminal = (Terminal) device;
                    LicenseService.releaseConnectionsByLauncherId(terminal.getLauncherId());
                }
            }
            result.put(deviceId, deleteServerResult);
        }
        return result;
    }
    
    @Op
    @NotTransacted
    @VisibleForFront(impersonationMode = VisibleForFront.ImpersonationMode.REQUIRED)
    public static boolean removeDeviceIfRequired(@Arg("deviceId") final Guid deviceId) {
        return RestoServiceLocator.get(EntityManager.class).callTransacted(() -> {
            return removeDeviceServer(deviceId);
        });
    }

    @Op
    @NotTransacted
    @VisibleForFront(impersonationMode = VisibleForFront.ImpersonationMode.REQUIRED)
    public static void setupDevice(@Arg("device") final ByValue<AgentDevice> deviceByValue) {
        AgentDevice device = deviceByValue.value();
        if (LOG.isTraceEnabled()) {
            LOG.trace(String.format("Will setup %s", device));
        }

        EntityManager entityManager = RestoServiceLocator.get(EntityManager.class);
        entityManager.runTransacted(() -> {
            AgentDevice updatedDevice = EntityUtil.updateEntity(deviceByValue);
            updatedDevice.afterSetup();
            BackEvents.fireDeviceUpdated(device);
        });
    }

    @Op
    public static void setTerminalsAccessAllowed(@Arg("terminal") @NotNull Collection<Terminal> terminals,
                                                 @Arg("accessAllowed") boolean accessAllowed) {
        terminals.forEach(terminal -> {
            terminal.setAllowAccess(accessAllowed);
            if (accessAllowed) {
                FrontEvents.fireTerminalUnlocked(terminal);
            } else {
                FrontEvents.fireTerminalLocked(terminal);
            }
        });
    }

    @Op
    public static void createOrUpdateTerminalToken(
            @Arg("terminal") @NotNull Terminal terminal,
            @Arg("connectionCode") String connectionCode
    ) {
        if (TerminalTokenManager.INSTANCE.isTokenIssued(terminal)) {
            TerminalTokenManager.INSTANCE.deleteToken(terminal);
        }
        TerminalTokenManager.INSTANCE.storeToken(terminal, Guid.named(connectionCode), null, null);
    }

    @Op
    public static void revokeTerminalTokens(@Arg("terminal") @NotNull Collection<Terminal> terminals) {
        Set<Terminal> deliveryTerminals = RestoServiceLocator.get(EntityManager.class)
                .getAll(DeliveryTerminal.class).stream()
                .map(DeliveryTerminal::getTerminalStrict)
                .collect(Collectors.toSet());
        // Intersects the set of delivery-linked terminals with the requested ones, using Terminal
        // equality.
        deliveryTerminals.retainAll(terminals);

        if (!deliveryTerminals.isEmpty()) {
            throw new DisplayableException(
                    String.format(
                            LocalizationUtil.getMessage(RestoServerErrors.AgentServiceCannotRevokeTokenOfDeliveryTerminals),
                            String.join(", ", deliveryTerminals.stream()
                                    .map(Terminal::getDescription)
                                    .sorted(String::compareToIgnoreCase)
                                    .collect(Collectors.toList())
                            )
                    )
            );
        }
        terminals.forEach(TerminalTokenManager.INSTANCE::revokeToken);
    }

    @Op
    public static boolean attachDevice(@Arg("agentId") Guid agentId, @Arg("deviceInfo") AgentDeviceInfo info) {
        AgentDevice agentDevice = RestoServiceLocator.get(EntityManager.class).get(AgentDevice.class, info.getId());
        if (agentDevice != null) {
            if (agentDevice.isDeleted()) {
                agentDevice.setDeleted(false);
                agentDevice.setAgentId(agentId);
                agentDevice.afterCreated();
                return true;
            }
            return false;
        }

        DeviceSettings ds = info.getSettings();
        agentDevice = DeviceCreator.getInstance().createDevice(
                ds.getJavaDevice(), ds.getJavaDriver(), agentId, info.getId(), ds.getFriendlyName());
        agentDevice.setSettings(info.getSettings());
        agentDevice.afterCreated();
        return true;
    }

    @Op
    @NotTransacted
    public static AgentPostResult getVideoDeviceList(@Arg("agentId") Guid agentId) throws InterruptedException {
        final AsyncCallback<VideoDeviceList> callback = new AsyncCallback<>(DEFAULT_TIMEOUT_MILLIS);
        AgentQueue.getInstance().putTask(agentId, new GetVideoDeviceListTask(), callback);
        return callback.waitAnyResult();
    }

    @Op
    @NotTransacted
    @VisibleForFront(impersonationMode = VisibleForFront.ImpersonationMode.REQUIRED)
    public static AgentPostResult getPrinterList(
            @Arg("agentId") Guid agentId, @Arg("task") GetPrinterListTask task
    ) throws InterruptedException {
        // Both the callback and the queue use the longer printer timeout: 180,000 ms for the
        // callback and 180 seconds for the queue.
        final AsyncCallback<PrinterList> callback = new AsyncCallback<>(GET_PRINTERS_TIMEOUT_MILLIS);
        AgentQueue.getInstance().putTaskWithTimeout(agentId, task, callback, GET_PRINTERS_TIMEOUT_MILLIS / 1000);
        return callback.waitAnyResult();
    }

    @Op
    @NotTransacted
    @VisibleForFront(impersonationMode = VisibleForFront.ImpersonationMode.REQUIRED)
    public static AgentPostResult getFontNamesForPrinting(@Arg("agentId") Guid agentId) throws InterruptedException {
        final AsyncCallback<FontsList> callback = new AsyncCallback<>(DEFAULT_TIMEOUT_MILLIS);
        AgentQueue.getInstance().putTask(agentId, new GetFontsListTask(), callback);
        return callback.waitAnyResult();
    }

    @Op
    @NotTransacted
    public static boolean createAgentAndTerminal(
            @Arg("agentId") final Guid agentId,
            @Arg("agentName") final String agentName,
            @Arg("terminalId") final Guid terminalId,
            @Arg("terminalName") final String terminalName,
            @Arg("terminalDescription") final String terminalDescription)
    {
        return LauncherServlet.createAgentAndTerminal(agentId, agentName, terminalId, terminalName,
                                                      terminalDescription);
    }

    @Op
    @NotTransacted
    public static Terminal createTerminalForDelivery(
            @Arg("terminalId") @NotNull final Guid launcherId,
            @Arg("agentId") @NotNull final Guid agentId,
            @Arg("terminalName") @NotNull final String terminalName,
            @Arg("terminalDescription") final String terminalDescription)
    {
        return LauncherServlet.createTerminalForDelivery(launcherId, agentId, terminalName, terminalDescription);
    }

    @LongPolling
    @Op(dontSendEntityUpdates = true)
    @NotTransacted
    @VisibleForFront(impersonationMode = VisibleForFront.ImpersonationMode.ALLOWED)
    public static ServerResponse processRequest(@Arg("request") final AgentRequest request) {
        return AgentServlet.processRequest(request);
    }

    @Op
    @NotTransacted
    public static Pair<String, Date> refreshCashRegisterToken(@Arg("cashRegister") final CashRegister cashRegister) {
        final CashRegisterToken token = RestoServiceLocator.get(EntityManager.class).callTransacted(() -> {
            if (cashRegister.getStatus() != CashRegisterConnectingStatus.DISCONNECTED) {
                deleteCashRegisterToken(cashRegister);
            }
            final CashRegisterToken result = CashRegisterToken.updateToken(cashRegister);
            // Set after deleteCashRegisterToken, so the final status is WAIT_CONNECTING even
            // though the delete step had set WAIT_DISCONNECTION.
            cashRegister.setStatus(CashRegisterConnectingStatus.WAIT_CONNECTING);
            return result;
        });
        final UocService uocService = RestoServiceLocator.get(UocService.class);
        final Runnable runnable = uocService.getEntitiesUpdateTask();
        EXECUTOR_SERVICE.submit(runnable);
        return new Pair<>(token.getStringToken(), token.getExpirationDate());
    }

    @Op
    public static void deleteCashRegisterToken(@Arg("cashRegister") CashRegister cashRegister) {
        // The DAO lookup may itself delete an expired token and return null. In either case the
        // register ends in WAIT_DISCONNECTION.
        CashRegisterToken token = RestoServiceLocator.get(CashRegisterTokensDao.class).tryGetTokenDeleteIfExpired(cashRegister);
        if (token != null) {
            token.markAsDeleted();
        }
        cashRegister.setStatus(CashRegisterConnectingStatus.WAIT_DISCONNECTION);
    }

    @Op
    public static Map<CashRegister, Pair<String, Date>> getTokens(@Arg("cashRegisters") @NotNull Collection<CashRegister> cashRegisters) {
        CashRegisterTokensDao dao = RestoServiceLocator.get(CashRegisterTokensDao.class);
        Map<CashRegister, Pair<String, Date>> result = Maps.newHashMap();
        for (CashRegister cashRegister : cashRegisters) {
            CashRegisterToken token = dao.tryGetTokenDeleteIfExpired(cashRegister);
            Pair<String, Date> tokenDatePair = token == null ? null : new Pair<>(token.getStringToken(), token.getExpirationDate());
            result.put(cashRegister, tokenDatePair);
        }
        return result;
    }

    private static AgentPostResult autostartDevice(AgentDevice agentDevice) throws InterruptedException {
        Guid devId = agentDevice.getId();
        // The start result is awaited first; getStrict then requires the device entity to exist
        // before the started event is fired.
        final AgentPostResult postResult = sendAgentMessage(agentDevice.getAgentId(), new AgentMsgStart(devId));
        final EntityManager em = RestoServiceLocator.get(EntityManager.class);
        em.runTransacted(() -> {
            final AgentDevice emDevice = em.getStrict(AgentDevice.class, devId);
            BackEvents.fireDeviceStarted(emDevice);
        });
        return postResult;
    }

    private static boolean isAutostartRequested(AgentDevice agentDevice, DeviceSettings settings, AgentPostResult agentResult) {
        // Every condition must hold. The result must be a successful AgentOkNeedStartDeviceResult
        // whose startRequested flag is set, and the device must be a non-external agent device
        // with autorun enabled in non-null settings.
        return settings != null && !agentDevice.isExternal() && agentDevice.isAgentDevice() && settings.isAutorun()
                && agentResult.isSuccess() && agentResult instanceof AgentOkNeedStartDeviceResult
                && ((AgentOkNeedStartDeviceResult) agentResult).startRequested;
    }

}
