/*
 * Enforces per-path call restrictions through one shared singleton: concurrency semaphores keyed
 * by request path, and rate limiters keyed by user id and then path. initialize first builds the
 * endpoint table from the services registry, because semaphore and rate-limit definitions are
 * accepted only for paths already in that table. Each request goes through acquireResource, which
 * derives a path from the RequestInfo, takes the matching semaphore and then starts the user's
 * rate limiter. releaseResource later undoes both in the same order. One read-write lock guards
 * the endpoint, semaphore and rate-limit maps: lookups take the read lock, and rebuilds take the
 * write lock.
 */
package resto.rpc;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;
import java.util.stream.Collectors;

import javax.servlet.http.HttpServletRequest;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.RestoException;
import resto.back.employees.dao.UsersDao;
import resto.core.RestoServiceLocator;
import resto.db.Guid;
import resto.front.User;
import resto.monitoring.activity.RequestInfo;
import resto.utils.log4j.AccessLogger;
import resto.utils.log4j.RestoLogger;

/**
 * Ограничения на вызовы API и RPC: семафоры по путям и лимиты частоты запросов по пользователям.
 */
public class RestrictionsHandler {

    private static final RestoLogger LOG = RestoLogger.getLogger();

    /**
     * The single shared instance; the static acquireResource and releaseResource work on it, and
     * the private constructor prevents any other instance.
     */
    public final static RestrictionsHandler INSTANCE = new RestrictionsHandler();

    /**
     * Guards endpointMap and the semaphore and rate-limit maps; its write lock is reentrant, so
     * the setters can take it again while initialize already holds it.
     */
    private final ReadWriteLock lock = new ReentrantReadWriteLock();
    /**
     * Maps path to endpoint and is the set of paths that definitions are checked against; being a
     * TreeMap, it makes getEndpoints return endpoints sorted by path.
     */
    private final SortedMap<String, ApiEndpoint> endpointMap = new TreeMap<>();

    /**
     * Holds the last definitions passed to setSemaphoreDefinitions, kept as given; the two
     * semaphore maps below are rebuilt from them.
     */
    private Map<String, SemaphoreDefinition> semaphoreDefinitions;
    private final Map<String, MethodCallSemaphore> semaphoresByPath = new HashMap<>();
    /**
     * An id is added only when its definition has at least one accepted path, so an id whose paths
     * are all unknown or already taken is absent here.
     */
    private final Map<String, MethodCallSemaphore> semaphoresById = new HashMap<>();

    private Map<String, RateLimitDefinition> rateLimitDefinitions;
    /**
     * Maps user id to path to limiter; with the shared strategy, one limiter object appears under
     * several users.
     */
    private final Map<Guid, Map<String, RateLimiter>> rateLimits = new HashMap<>();

    private RestrictionsHandler() {
    }

    public void initialize() {
        lock.writeLock().lock();
        try {
            // Endpoints must be registered before the definitions are applied, since both setters
            // drop any path not found in endpointMap.
            registerApiV3AndRpc();
            initRpcSemaphores();
            initRateLimits();
        } finally {
            lock.writeLock().unlock();
        }
    }

    /**
     * Each method of each registered service gets two entries. For example, service class Foo
     * exposed under remote name foo with method bar yields /api/v3/Foo.bar and
     * /services/foo?methodName=bar. A path that is put again replaces the earlier endpoint.
     */
    private void registerApiV3AndRpc() {
        Map<String, ServiceCaller<?>> services = ServicesRegistry.INSTANCE.getServices();
        for (Map.Entry<String, ServiceCaller<?>> entry : services.entrySet()) {
            String remoteServiceName = entry.getKey();
            ServiceCaller<?> serviceCaller = entry.getValue();

            for (String methodName : serviceCaller.getMethodNames()) {
                ApiEndpoint endpoint = createApiV3Endpoint(serviceCaller.getServiceClass(), methodName);
                endpointMap.put(endpoint.getPath(), endpoint);

                endpoint = createRpcEndpoint(serviceCaller.getServiceClass(), methodName, remoteServiceName);
                endpointMap.put(endpoint.getPath(), endpoint);
            }
        }
    }

    //region semaphores
    private void initRpcSemaphores(){
        Map<String, SemaphoreDefinition> definitions = RestoServiceLocator.getInstance().getServices(SemaphoreDefinition.class);
        LOG.info.format("Found semaphore definitions: %d", definitions.size());

        setSemaphoreDefinitions(definitions);
    }

    public Map<String, SemaphoreDefinition> getSemaphoreDefinitions() {
        return semaphoreDefinitions;
    }

    /**
     * Replaces all semaphores at once: both maps are cleared and rebuilt from the given
     * definitions, and each definition builds one semaphore shared by all of its accepted paths.
     */
    public void setSemaphoreDefinitions(Map<String, SemaphoreDefinition> definitions) {
        lock.writeLock().lock();
        try {
            this.semaphoreDefinitions = definitions;

            semaphoresByPath.clear();
            semaphoresById.clear();

            for (Map.Entry<String, SemaphoreDefinition> entry : definitions.entrySet()) {
                String semaphoreId = entry.getKey();
                MethodCallSemaphore semaphore = entry.getValue().getSemaphoreBuilder().build(semaphoreId);
                for (String path : entry.getValue().getPaths()) {
                    // Paths not in endpointMap are skipped with a warning, so an endpoint
                    // registered after this call gets no semaphore until definitions are set
                    // again.
                    if (!endpointMap.containsKey(path)) {
                        LOG.warn.format("Unknown path defined for semaphore %s: '%s'", semaphoreId, path);
                        continue;
                    }

                    // The first semaphore to claim a path keeps it; a later definition naming the
                    // same path is logged and ignored for that path, and "first" follows the
                    // iteration order of the given map.
                    MethodCallSemaphore prev = semaphoresByPath.get(path);
                    if (prev != null) {
                        LOG.warn.format("Duplicated semaphores defined for path '%s': %s, %s", path, prev.getName(), semaphore.getName());
                        continue;
                    }

                    semaphoresByPath.put(path, semaphore);
                    semaphoresById.put(semaphoreId, semaphore);
                }
            }
        } finally {
            lock.writeLock().unlock();
        }
    }
    //endregion

    //region rate limits
    private void initRateLimits(){
        Map<String, RateLimitDefinition> definitions = RestoServiceLocator.getInstance().getServices(RateLimitDefinition.class);
        LOG.info.format("Found rate limit definitions: %d", definitions.size());

        setRateLimitDefinitions(definitions);
    }

    public Map<String, RateLimitDefinition> getRateLimitDefinitions() {
        return rateLimitDefinitions;
    }

    /**
     * Rebuilds every user's limiters from scratch; logins are resolved through UsersDao while the
     * write lock is held, so request lookups wait for those calls to finish.
     */
    public void setRateLimitDefinitions(Map<String, RateLimitDefinition> definitions) {
        lock.writeLock().lock();
        try {
            this.rateLimitDefinitions = definitions;
            rateLimits.clear();

            UsersDao usersDao = RestoServiceLocator.get(UsersDao.class);

            for (Map.Entry<String, RateLimitDefinition> entry : definitions.entrySet()) {
                String rateLimiterId = entry.getKey();
                RateLimitDefinition def = entry.getValue();
                // Built once per definition and shared by all of its users unless the strategy is
                // PERSONAL_LIMITER.
                RateLimiter commonRateLimiter = def.getRateLimitBuilder().build(rateLimiterId);

                for (String userLoginName : def.getUsers()) {
                    User user = usersDao.getUserByLogin(userLoginName, UsersDao.EMPLOYEE);
                    // Logins that resolve to no employee are skipped with a warning, and the
                    // limits are stored under the user's id rather than the login.
                    if (user == null) {
                        LOG.warn.format("Could not create rate limiter: user %s not found", userLoginName);
                        continue;
                    }

                    Map<String, RateLimiter> userRateLimits = rateLimits.computeIfAbsent(user.getId(), k -> new HashMap<>());

                    RateLimiter rateLimiter;
                    // With PERSONAL_LIMITER each user gets a separate limiter named after the
                    // definition and login. For example, definition orders with users anna and
                    // ivan yields orders_anna and orders_ivan; otherwise both users share the
                    // single orders limiter.
                    if (def.getStrategy() == RateLimitDefinition.RateLimitStrategy.PERSONAL_LIMITER) {
                        rateLimiter = def.getRateLimitBuilder().build(rateLimiterId + "_" + userLoginName);
                    } else {
                        rateLimiter = commonRateLimiter;
                    }

                    for (String path : def.getPaths()) {
                        if (!endpointMap.containsKey(path)) {
                            LOG.warn.format("Unknown path defined for rate limiter %s: '%s'", rateLimiterId, path);
                            continue;
                        }

                        // For each user, the first limiter assigned to a path wins, and later ones
                        // are logged and skipped.
                        RateLimiter prev = userRateLimits.get(path);
                        if (prev != null) {
                            LOG.warn.format("Duplicated rate limiter for user %s and path '%s': %s, %s", userLoginName, path, prev.getName(), rateLimiter.getName());
                            continue;
                        }

                        userRateLimits.put(path, rateLimiter);
                    }
                }
            }
        } finally {
            lock.writeLock().unlock();
        }
    }
    //endregion

    //region endpoints
    public void registerEndpoint(ApiEndpoint endpoint){
        lock.writeLock().lock();
        try {
            endpointMap.put(endpoint.getPath(), endpoint);
        } finally {
            lock.writeLock().unlock();
        }
    }

    /**
     * Returns a copy taken under the read lock, so callers can iterate over it while other
     * endpoints are being registered.
     */
    public List<ApiEndpoint> getEndpoints() {
        lock.readLock().lock();
        try {
            return new ArrayList<>(endpointMap.values());
        } finally {
            lock.readLock().unlock();
        }
    }
    //endregion

    private void acquireSemaphore(@NotNull RequestInfo requestInfo) {
        // No path, or no semaphore for that path, means the call runs without a concurrency limit.
        String path = getPath(requestInfo);

        MethodCallSemaphore semaphore = getSemaphoreByPath(path);
        if (semaphore == null) {
            return;
        }

        if (LOG.isDebugEnabled()) {
            LOG.debug.format("Acquiring semaphore '%s' for '%s' ...", semaphore.getName(), path);
        }
        try {
            // Any exception from acquiring, checked ones included, is passed on through
            // RestoException.rethrow, so acquireResource fails before startRateLimit is reached.
            semaphore.acquireWithContext(requestInfo);
        } catch (Exception e) {
            throw RestoException.rethrow(e);
        }
        if (LOG.isDebugEnabled()) {
            LOG.debug.format("Semaphore '%s' successfully acquired for '%s'", semaphore.getName(), path);
        }
    }

    private void releaseSemaphore(@NotNull RequestInfo requestInfo) {
        String path = getPath(requestInfo);

        MethodCallSemaphore semaphore = getSemaphoreByPath(path);
        if (semaphore == null) {
            return;
        }

        if (LOG.isDebugEnabled()) {
            LOG.debug.format("Releasing semaphore '%s' for '%s'", semaphore.getName(), path);
        }
        // The semaphore is looked up again from the request path rather than remembered, so the
        // one released is whatever the path maps to at this moment.
        semaphore.releaseWithContext(requestInfo);
    }

    //region semaphores
    @Nullable
    public MethodCallSemaphore getSemaphoreByPath(@Nullable String path) {
        // A null path comes from requests that getPath cannot map, and it simply means there is no
        // semaphore.
        if (path == null) {
            return null;
        }

        lock.readLock().lock();
        try {
            return semaphoresByPath.get(path);
        } finally {
            lock.readLock().unlock();
        }
    }

    @Nullable
    public MethodCallSemaphore getSemaphoreById(@NotNull String semaphoreId) {

        lock.readLock().lock();
        try {
            return semaphoresById.get(semaphoreId);
        } finally {
            lock.readLock().unlock();
        }
    }
    //endregion

    //region rate limits
    private void startRateLimit(@NotNull RequestInfo requestInfo) throws TooManyRequestsException {

        // Null when the request has no path, has no user id, or the user has no limiter for that
        // path.
        RateLimiter rateLimiter = getRateLimiter(requestInfo);
        if (rateLimiter == null) {
            return;
        }

        if (LOG.isDebugEnabled()) {
            String path = getPath(requestInfo);
            LOG.debug.format("Acquiring rate limiter '%s' for '%s'", rateLimiter.getName(), path);
        }
        // The declared TooManyRequestsException propagates unchanged to the caller of
        // acquireResource.
        rateLimiter.startWithContext(requestInfo);
    }

    private void stopRateLimit(@NotNull RequestInfo requestInfo) {

        RateLimiter rateLimiter = getRateLimiter(requestInfo);
        if (rateLimiter == null) {
            return;
        }

        if (LOG.isDebugEnabled()) {
            String path = getPath(requestInfo);
            LOG.debug.format("Releasing rate limiter '%s' for '%s'", rateLimiter.getName(), path);
        }
        // As with the semaphore, the limiter is looked up again by user and path instead of being
        // kept from the start call.
        rateLimiter.stopWithContext(requestInfo);
    }

    @Nullable
    private RateLimiter getRateLimiter(@NotNull RequestInfo requestInfo) {
        String path = getPath(requestInfo);
        if (path == null) {
            return null;
        }

        // Requests without a user id are never rate limited.
        Guid userId = requestInfo.getUserId();
        if (userId == null) {
            return null;
        }

        lock.readLock().lock();
        try {
            Map<String, RateLimiter> userRateLimits = rateLimits.get(userId);
            if (userRateLimits == null) {
                return null;
            }

            return userRateLimits.get(path);
        } finally {
            lock.readLock().unlock();
        }
    }

    /**
     * Flattens all users' maps into a map from path to a set of limiter names. For example,
     * personal limiters orders_anna and orders_ivan on one path give that path both names, while a
     * shared limiter collapses to one name.
     */
    public Map<String, Set<String>> getRateLimitNames() {
        lock.readLock().lock();
        try {
            return rateLimits.values().stream()
                    .flatMap(r -> r.entrySet().stream())
                    .collect(Collectors.groupingBy(Map.Entry::getKey, Collectors.mapping(entry -> entry.getValue().getName(), Collectors.toSet())));
        } finally {
            lock.readLock().unlock();
        }
    }
    //endregion

    private static ApiEndpoint createApiV3Endpoint(Class<?> cls, String methodName) {
        // For example, class OrderService and method getOrders give
        // /api/v3/OrderService.getOrders, the same form getPath returns for API v3 requests.
        String path = String.format("/api/v3/%s.%s", cls.getSimpleName(), methodName);
        return new ApiEndpoint(ApiEndpoint.ApiEndpointType.API_V3, path, cls.getSimpleName(), methodName);
    }

    private static ApiEndpoint createRpcEndpoint(Class<?> cls, String methodName, String remoteServiceName) {
        // The RPC path carries the method name as its query string, which matches what getPath
        // builds for service method calls from the URI plus the query.
        String path = String.format("/services/%s?methodName=%s", remoteServiceName, methodName);
        return new ApiEndpoint(ApiEndpoint.ApiEndpointType.RPC, path, cls.getSimpleName(), methodName);
    }

    @Nullable
    private static String getPath(@NotNull RequestInfo requestInfo) {
        HttpServletRequest request = requestInfo.getRequest();
        if (request == null) {
            return null;
        }

        // JSP requests are matched on the servlet path alone.
        if (requestInfo.getType() == AccessLogger.JSP) {
            return request.getServletPath();
        }

        String contextPath = request.getContextPath();

        if (requestInfo.getType() == AccessLogger.SERVICE_METHOD_CALLER) {
            // Strips the context path and appends the raw query string. For example, URI
            // /resto/services/orders with context /resto and query methodName=get gives
            // /services/orders?methodName=get. Any extra query parameters make this path differ
            // from the registered RPC one.
            return request.getRequestURI().substring(contextPath.length()) + "?" + request.getQueryString();
        }

        if (requestInfo.getType() == AccessLogger.API) {
            if (requestInfo.isApiV3Request()) {
                // For example, URI /resto/api/v3/Foo.bar with context /resto gives
                // /api/v3/Foo.bar.
                return request.getRequestURI().substring(contextPath.length());
            } else {
                return requestInfo.getServiceClass().substring(contextPath.length() - 1) + requestInfo.getServiceMethod();
            }
        }

        // Other request types get no path, and therefore no semaphore and no rate limit.
        return null;
    }

    //region instance methods
    public static void acquireResource(@NotNull RequestInfo requestInfo) throws TooManyRequestsException {
        // The semaphore comes first and the rate limiter second; if acquiring the semaphore
        // throws, the rate limiter is not started.
        INSTANCE.acquireSemaphore(requestInfo);
        INSTANCE.startRateLimit(requestInfo);
    }

    public static void releaseResource(@Nullable RequestInfo requestInfo) {
        // Null is accepted and ignored, so releasing needs no prior check by the caller.
        if (requestInfo == null) {
            return;
        }

        INSTANCE.releaseSemaphore(requestInfo);
        INSTANCE.stopRateLimit(requestInfo);
    }
    //endregion
}
