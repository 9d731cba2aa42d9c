/*
 * Builds the side-effect bundle returned with a service call result: an entities cache update,
 * license info and watchdog check results. Two overloads feed the same private helpers. One reads
 * its inputs from the special arguments parsed by a ServiceParamsReader; the other parses them
 * from HTTP header strings. Separately, updateLicenseConnections parses a comma-separated list of
 * connection ids and passes them to LicenseService with the call's request and user. Each side
 * effect is computed independently; the cache update and the watchdog results are null when not
 * requested or not applicable.
 */
package resto.rpc;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import javax.ws.rs.core.HttpHeaders;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.RestoException;
import resto.RestoProperties;
import resto.RestoRuntimeManager;
import resto.back.cache.EntitiesUpdate;
import resto.back.cache.UpdateService;
import resto.core.RestoServiceLocator;
import resto.db.Guid;
import resto.licensing.LicenseInfoResult;
import resto.licensing.LicenseService;
import resto.server.SystemService;
import resto.watchdog.CheckResult;

public class ServiceMethodCallerUtilityImpl implements ServiceMethodCallerUtility {

    /**
     * Splits on a comma followed by any number of spaces, so "a, b,c" yields three tokens; spaces
     * before a comma or at the start of the string are kept in the token.
     */
    private static final Pattern COMMA_SPACES = Pattern.compile(", *");

    @SuppressWarnings("unchecked")
    @Override
    public void updateLicenseConnections(@Nullable String obtainedConnectionsIds, @NotNull ServiceMethodCallInfo callInfo) {
        /* установка новых привязок */
        if (obtainedConnectionsIds != null && !obtainedConnectionsIds.isEmpty()) {
            // Pattern.split drops trailing empty tokens, so "x," yields one id, but a leading
            // comma yields an empty first token that is still passed to Guid.parseUUID.
            final String[] idsStr = COMMA_SPACES.split(obtainedConnectionsIds);
            final List<Guid> ids = new ArrayList<>();
            for (String anIdsStr : idsStr)
                ids.add(Guid.parseUUID(anIdsStr));

            // The request check runs only after every id has parsed, so malformed ids fail before
            // the null-request error; null or empty input skips both and does nothing.
            if (callInfo.getRequest() == null)
                throw RestoException.format("ServiceMethodCallInfo.request is null");

            LicenseService.updateLicenseConnections(ids, callInfo.getRequest(), callInfo.getUserLoginOrCode());
        }
    }

    /**
     * Составляет объект, содержащий набор сайд-эффектов для сервиса
     *
     * @param methodCaller Вызыватель метода сервиса
     * @param paramsReader Читальщик параметров метода сервиса
     * @return объект, содержащий набор сайд-эффектов для сервиса
     */
    @NotNull
    public ServiceResultSideEffectsInfo getSideEffectsInfo(
            @NotNull final ServiceMethodCaller methodCaller,
            @NotNull final ServiceParamsReader paramsReader) {
        // The special-argument map is read once and shared by all three lookups below.
        final Map<SpecialArg, Object> argsMap = paramsReader.getSpecialArgs();

        return new ServiceResultSideEffectsInfo(
                getClientCacheUpdate(methodCaller, argsMap),
                getLicenseInfo(argsMap),
                getWatchDogCheckResults(argsMap));
    }

    /**
     * Составляет объект, содержащий набор сайд-эффектов для сервиса
     *
     * @param methodCaller Вызыватель метода сервиса
     * @param headers      Параметры сайд-эффектов заданы в хедерах
     * @return объект, содержащий набор сайд-эффектов для сервиса
     */
    @NotNull
    public ServiceResultSideEffectsInfo getSideEffectsInfo(
            @NotNull final ServiceMethodCaller methodCaller,
            @NotNull final HttpHeaders headers) {

        // Header values arrive as strings: an absent header gives a null version or hash, while a
        // present non-numeric value makes Integer.parseInt throw NumberFormatException.
        final Integer entitiesVersion = headers.getHeaderString(SpecialArg.ENTITIES_VERSION.getName()) == null ?
                null : Integer.parseInt(headers.getHeaderString(SpecialArg.ENTITIES_VERSION.getName()));
        // Here the client type comes from the auth-type header, whereas the argument-based
        // overload reads SpecialArg.CLIENT_TYPE.
        final String clientType = headers.getHeaderString(RPCHeaders.AUTH_TYPE.getName());
        // Boolean.valueOf turns an absent or unrecognized header into false rather than null, so
        // on this path the flags are never null.
        final Boolean useRawEntities = Boolean.valueOf(headers.getHeaderString(SpecialArg.USE_RAW_ENTITIES.getName()));
        final Integer licenseHash = headers.getHeaderString(RPCHeaders.LICENSE_HASH.getName()) == null ?
                null : Integer.parseInt(headers.getHeaderString(RPCHeaders.LICENSE_HASH.getName()));
        final Integer restrictionsStateHash = headers.getHeaderString(RPCHeaders.RESTRICTIONS_STATE_HASH.getName()) == null ?
                null : Integer.parseInt(headers.getHeaderString(RPCHeaders.RESTRICTIONS_STATE_HASH.getName()));
        final Boolean areWatchDogResultsRequested = Boolean.valueOf(
                headers.getHeaderString(SpecialArg.REQUEST_WATCHDOG_CHECK_RESULTS.getName()));

        return new ServiceResultSideEffectsInfo(
                getClientCacheUpdateInternal(
                        methodCaller, entitiesVersion, clientType, useRawEntities),
                LicenseService.getLicenseInfo(licenseHash, restrictionsStateHash),
                getWatchDogCheckResultsInternal(areWatchDogResultsRequested)
        );
    }

    @Nullable
    private static EntitiesUpdate getClientCacheUpdate(ServiceMethodCaller methodCaller, Map<SpecialArg, Object> argsMap) {
        // The casts rely on the reader having stored values of these types; a key that is absent
        // gives null, and a value of another type throws ClassCastException.
        Integer entitiesRevision = (Integer) argsMap.get(SpecialArg.ENTITIES_VERSION);
        String clientType = (String) argsMap.get(SpecialArg.CLIENT_TYPE);
        Boolean useRawEntities = (Boolean) argsMap.get(SpecialArg.USE_RAW_ENTITIES);

        return getClientCacheUpdateInternal(methodCaller, entitiesRevision, clientType, useRawEntities);
    }

    @Nullable
    private static EntitiesUpdate getClientCacheUpdateInternal(
            ServiceMethodCaller methodCaller, @Nullable Integer entitiesRevision,
            String clientType, Boolean useRawEntities) {
        // An update is built only when the client sent an entities revision and the caller says
        // updates go to this client type; otherwise the result is null.
        if (entitiesRevision != null && methodCaller.isSendEntityUpdate(clientType)) {
            if (useRawEntities == null)
                useRawEntities = false;

            // The declaring class's simple name and the method name identify the called service
            // method to UpdateService.
            final Method method = methodCaller.getMethod();

            return UpdateService.getEntitiesUpdate(
                    entitiesRevision, clientType, method.getDeclaringClass().getSimpleName(),
                    method.getName(), useRawEntities);
        }

        return null;
    }

    @Nullable
    private static LicenseInfoResult getLicenseInfo(Map<SpecialArg, Object> argsMap) {
        // Either hash may be null when the client did not send it; both are passed on unchanged.
        final Integer licenseHash = (Integer) argsMap.get(SpecialArg.LICENSE_HASH);
        final Integer restrictionsStateHash = (Integer) argsMap.get(SpecialArg.RESTRICTIONS_STATE_HASH);

        return LicenseService.getLicenseInfo(licenseHash, restrictionsStateHash);
    }

    @Nullable
    private static Collection<CheckResult> getWatchDogCheckResults(Map<SpecialArg, Object> argsMap) {
        final Boolean areWatchDogResultsRequested = (Boolean) argsMap.get(SpecialArg.REQUEST_WATCHDOG_CHECK_RESULTS);

        return getWatchDogCheckResultsInternal(areWatchDogResultsRequested);
    }

    @Nullable
    private static Collection<CheckResult> getWatchDogCheckResultsInternal(Boolean areWatchDogResultsRequested) {
        Collection<CheckResult> result = null;

        // Results are fetched only when side requests are not disabled in the properties, the flag
        // is explicitly true and the runtime manager reports started. A null or false flag counts
        // as not requested, and the runtime manager is consulted only after the first two
        // conditions pass.
        if (!RestoServiceLocator
                .get(RestoProperties.class)
                .isDisableWatchDogCheckResultsSideRequests() &&
                areWatchDogResultsRequested != null && areWatchDogResultsRequested &&
                RestoServiceLocator.get(RestoRuntimeManager.class).isStarted()) {

            result = SystemService.getWatchdogCheckResults();
        }

        return result;
    }

}
