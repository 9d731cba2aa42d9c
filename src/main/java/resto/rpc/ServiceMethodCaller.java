package resto.rpc;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.Parameter;
import java.util.concurrent.atomic.AtomicReference;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.ClientTypes;
import resto.DisplayableException;
import resto.RestoException;
import resto.caller.Arg;
import resto.caller.Op;
import resto.caller.TerminalSession;
import resto.caller.TerminalSessionImpl;
import resto.core.RestoServiceLocator;
import resto.db.AsyncEntityManagerUtil;
import resto.db.EntitiesCutoffStrategies;
import resto.db.EntitiesFlushTimer;
import resto.db.EntityManager;
import resto.db.hibernate.HibernateSession;
import resto.db.revisions.RevisionManager;
import resto.validate.ValidationContext;
import resto.validate.ValidationException;
import resto.validate.Validator;

/**
 * Вызыватель метода удаленного сервиса: выполняет метод с прочитанными аргументами (в транзакции,
 * если метод не помечен {@link NotTransacted}) и держит в потоке сведения о текущем вызове.
 */
public class ServiceMethodCaller {

    /**
     * Стратегия записи сущностей в аргументах и результатах вызовов: вложенные
     * {@link resto.db.PersistedEntity} пишутся ссылкой, кроме обернутых в {@link resto.db.ByValue}.
     */
    public static final EntitiesCutoffStrategies.Strategy ENTITY_SERIALIZATION_STRATEGY =
            EntitiesCutoffStrategies.getByValuePersistedEntityStrategy();

    /**
     * Метод {@link #call}; используется как метод вызова, когда настоящего метода сервиса нет.
     */
    public static final Method CALL_METHOD;

    static {
        try {
            // Looks up the public call(ServiceParamsReader, ServiceMethodCallInfo) overload. If
            // the signature changes, the class fails to load with ExceptionInInitializerError.
            CALL_METHOD = ServiceMethodCaller.class.getMethod("call", ServiceParamsReader.class, ServiceMethodCallInfo.class);
        } catch (NoSuchMethodException e) {
            throw new ExceptionInInitializerError(e);
        }
    }

    private static final ThreadLocal<ValidationContext> VALIDATION_CONTEXT = new ThreadLocal<>();
    private static final ThreadLocal<ServiceMethodCallInfo> CURRENT_CALL_INFO = new ThreadLocal<>();
    private static final ThreadLocal<String> LOCAL_CLIENT_TYPE = new ThreadLocal<>();

    @NotNull
    private final ServiceCaller<?> serviceCaller;
    @NotNull
    private final Method method;
    @NotNull
    private final String[] argumentNames;

    public ServiceMethodCaller(@NotNull ServiceCaller<?> serviceCaller, @NotNull Method method) {
        this.serviceCaller = serviceCaller;
        this.method = method;
        final Parameter[] parameters = method.getParameters();
        this.argumentNames = new String[parameters.length];
        for (int i = 0; i < parameters.length; i++) {
            // Every parameter must carry @Arg. Without it, getAnnotation returns null and the
            // constructor throws NullPointerException.
            argumentNames[i] = parameters[i].getAnnotation(Arg.class).value();
        }
        // Lets reflective invoke reach methods that are not public or are declared in non-public
        // classes.
        method.setAccessible(true);
    }

    @NotNull
    public Method getMethod() {
        return method;
    }

    /**
     * Имена аргументов метода из {@link Arg}, в порядке параметров.
     */
    @NotNull
    public String[] getArgumentNames() {
        // Returns a copy, so callers cannot change the names used for validation and argument
        // lookup.
        return argumentNames.clone();
    }

    /**
     * Отправлять ли клиенту обновления сущностей вместе с результатом.
     */
    public boolean isSendEntityUpdate(@Nullable String clientType) {
        final Op op = method.getAnnotation(Op.class);
        // No client type means no entity updates. A method without @Op sends them by default.
        return clientType != null && (op == null || !op.dontSendEntityUpdates());
    }

    /**
     * Выполняет метод сервиса с аргументами из {@code paramsReader}.
     */
    @NotNull
    public ServiceMethodCallResult call(@NotNull ServiceParamsReader paramsReader, @NotNull ServiceMethodCallInfo callInfo) {
        final String clientType = getClientType(paramsReader);
        // The previous values are saved so that a nested call on the same thread gets the outer
        // call's state back in the finally block.
        final ServiceMethodCallInfo oldCallInfo = CURRENT_CALL_INFO.get();
        final String oldClientType = LOCAL_CLIENT_TYPE.get();
        final ValidationContext oldValidationContext = VALIDATION_CONTEXT.get();
        CURRENT_CALL_INFO.set(callInfo);
        LOCAL_CLIENT_TYPE.set(clientType);
        // The first flag depends on whether the client is a human-interaction client. Outside a
        // call, getValidationContext uses false instead.
        VALIDATION_CONTEXT.set(new ValidationContext(ClientTypes.isHumanInteractionClient(clientType), true));
        try {
            final UsesDB usesDB = getAnnotation(UsesDB.class);
            if (usesDB != null && usesDB.requiresSync()) {
                // Waits before the method runs, so the method sees every committed entity change
                // already in the database.
                waitEntitiesFlushed();
            }
            final Object[] args = paramsReader.getArguments();
            validateArguments(args);
            // Measured after the sync wait and validation, so call time covers only the
            // invocation.
            final long start = System.nanoTime();
            if (usesDB != null) {
                ServiceMethodCallStatistic.current().setHibernateSessionStartNanos(start);
            }
            final Object result;
            try {
                // A @UsesDB method outside DB mode runs in a HibernateSession, read-only unless
                // write() is set. In DB mode it falls through to invoke(), which still runs in a
                // transaction.
                result = usesDB != null && !RestoServiceLocator.DB_MODE
                        ? HibernateSession.exec(() -> invoke(args), true, !usesDB.write(), usesDB.lazyResult())
                        : invoke(args, false, callInfo, clientType);
            } finally {
                // при ленивом результате сессия БД открыта до конца записи ответа
                if (usesDB == null || !usesDB.lazyResult()) {
                    // Zero marks the session as closed for anything reading the statistic of this
                    // thread.
                    ServiceMethodCallStatistic.current().setHibernateSessionStartNanos(0);
                }
                // Inside finally, so time spent on failed calls is also logged.
                ServiceMethodCallStatistic.logCallTime(System.nanoTime() - start);
            }
            final Op op = method.getAnnotation(Op.class);
            if (op != null && op.waitFlush()) {
                // Waits after the call so that changes made by the method are in the database
                // before the reply is sent.
                waitEntitiesFlushed();
            }
            // Taken after the call and any flush wait, so the side effects reflect what the method
            // changed.
            final ServiceResultSideEffectsInfo sideEffects = RestoServiceLocator.get(ServiceMethodCallerUtility.class)
                    .getSideEffectsInfo(this, paramsReader);
            return new ServiceMethodCallResult(result, sideEffects);
        } finally {
            // Restored even when the call throws, so the thread never keeps this call's data
            // afterwards.
            CURRENT_CALL_INFO.set(oldCallInfo);
            LOCAL_CLIENT_TYPE.set(oldClientType);
            VALIDATION_CONTEXT.set(oldValidationContext);
        }
    }

    /**
     * Проверяет аргументы вызова по их именам из {@link Arg} до выполнения метода;
     * ошибки проверки отдаются пользователю как отображаемая ошибка.
     */
    private void validateArguments(@NotNull Object[] args) {
        try {
            Validator.validate(argumentNames, args);
        } catch (ValidationException e) {
            // Converted to DisplayableException, so ServiceResult.wrapError reports it as a
            // displayable error or warning rather than SYSTEM_ERROR.
            throw new DisplayableException(e.getMessage(), e);
        }
    }

    @Nullable
    private static String getClientType(@NotNull ServiceParamsReader paramsReader) {
        // The client type sent in the request wins over the terminal session's client type.
        final String clientType = (String) paramsReader.getSpecialArg(SpecialArg.CLIENT_TYPE);
        if (clientType != null) {
            return clientType;
        }
        final TerminalSession session = TerminalSessionImpl.tryGet();
        return session == null ? null : session.getClientType();
    }

    /**
     * Аннотация метода, а если ее нет — класса сервиса.
     */
    @Nullable
    private <A extends java.lang.annotation.Annotation> A getAnnotation(@NotNull Class<A> cls) {
        final A annotation = method.getAnnotation(cls);
        // A method annotation fully replaces the class annotation. Their attributes are not
        // merged.
        return annotation != null ? annotation : serviceCaller.getServiceClass().getAnnotation(cls);
    }

    /**
     * Вызов метода: помеченный {@link NotTransacted} — прямо в текущем потоке; в режиме БД — в транзакции
     * в текущем потоке (использующий БД, {@link UsesDB}, идёт в сессии БД текущего потока, см. {@link #call});
     * остальные — в транзакции
     * в контексте {@link resto.core.RestoExecutor}, куда переносятся сессия терминала и данные вызова.
     */
    private Object invoke(Object[] args, boolean usesDB, ServiceMethodCallInfo callInfo, String clientType) {
        if (getAnnotation(NotTransacted.class) != null) {
            return invoke(args);
        }
        final EntityManager entityManager = RestoServiceLocator.get(EntityManager.class);
        if (usesDB || RestoServiceLocator.DB_MODE) {
            return entityManager.callTransacted(() -> invoke(args));
        }
        final AtomicReference<Object> result = new AtomicReference<>();
        // The command may run in another thread. The call info and client type are set there for
        // its duration and restored afterwards, and AtomicReference carries the result out of the
        // lambda.
        RestoServiceLocator.get(AsyncEntityManagerUtil.class).callNowWithSessionAndContext(() -> {
            final ServiceMethodCallInfo oldCallInfo = CURRENT_CALL_INFO.get();
            final String oldClientType = LOCAL_CLIENT_TYPE.get();
            CURRENT_CALL_INFO.set(callInfo);
            LOCAL_CLIENT_TYPE.set(clientType);
            try {
                result.set(entityManager.callTransacted(() -> invoke(args)));
            } finally {
                CURRENT_CALL_INFO.set(oldCallInfo);
                LOCAL_CLIENT_TYPE.set(oldClientType);
            }
        });
        // Null if the command did not set a result.
        return result.get();
    }

    private Object invoke(Object[] args) {
        try {
            // Static service methods are invoked with a null target, so no service instance is
            // needed.
            return method.invoke(Modifier.isStatic(method.getModifiers()) ? null : serviceCaller.getInstance(), args);
        } catch (InvocationTargetException e) {
            // Unwraps the cause, so the service's own exception reaches the caller instead of
            // InvocationTargetException.
            throw RestoException.rethrow(e.getCause());
        } catch (IllegalAccessException e) {
            throw RestoException.rethrow(e);
        }
    }

    /**
     * Ждет записи в БД всех зафиксированных изменений сущностей (в режиме БД изменения пишутся сразу).
     */
    private static void waitEntitiesFlushed() {
        if (RestoServiceLocator.DB_MODE) {
            return;
        }
        // The revision is read in its own transaction. Revisions committed after this read are not
        // waited for.
        final int revision = RestoServiceLocator.get(EntityManager.class).callTransacted(
                () -> RestoServiceLocator.get(RevisionManager.class).getMaxCommittedRevision());
        try {
            RestoServiceLocator.get(EntitiesFlushTimer.class).waitUntilRevisionFlushed(revision);
        } catch (InterruptedException e) {
            throw RestoException.rethrow(e);
        }
    }

    /**
     * Начинает статистику времени для нового запроса в текущем потоке.
     */
    public static void initCurrentCallInfoStatistics() {
        ServiceMethodCallStatistic.init();
    }

    @NotNull
    public static ServiceMethodCallStatistic getCurrentCallInfoStatistics() {
        return ServiceMethodCallStatistic.current();
    }

    /**
     * Сведения о вызове сервиса, выполняющемся в текущем потоке, или {@code null}.
     */
    @Nullable
    public static ServiceMethodCallInfo getCurrentCallInfo() {
        return CURRENT_CALL_INFO.get();
    }

    /**
     * Тип клиента вызова, выполняющегося в текущем потоке, или {@code null}.
     */
    @Nullable
    public static String getLocalClientType() {
        return LOCAL_CLIENT_TYPE.get();
    }

    /**
     * Тип клиента для вызовов через REST API.
     */
    @NotNull
    public static String getRestApiClientType() {
        return ClientTypes.RESTAPI;
    }

    /**
     * Настройки валидации текущего вызова; вне вызова сервиса — настройки потока без предупреждений,
     * с проверкой символов XML.
     */
    @NotNull
    public static ValidationContext getValidationContext() {
        ValidationContext context = VALIDATION_CONTEXT.get();
        if (context == null) {
            // The default is stored in the thread and kept until clearAllThreadLocals().
            context = new ValidationContext(false, true);
            VALIDATION_CONTEXT.set(context);
        }
        return context;
    }

    /**
     * Выполняет команду с заданными настройками валидации (например, в другом потоке).
     */
    public static void invokeWith(@Nullable ValidationContext validationContext, @NotNull Runnable command) {
        final ValidationContext old = VALIDATION_CONTEXT.get();
        // A null context is allowed. Inside the command, getValidationContext() then creates a
        // default one, which is discarded when the old context is restored.
        VALIDATION_CONTEXT.set(validationContext);
        try {
            command.run();
        } finally {
            VALIDATION_CONTEXT.set(old);
        }
    }

    /**
     * Очищает все данные вызова, привязанные к текущему потоку.
     */
    public static void clearAllThreadLocals() {
        // Uses remove() rather than set(null), so a pooled thread carries nothing over into the
        // next request.
        VALIDATION_CONTEXT.remove();
        CURRENT_CALL_INFO.remove();
        LOCAL_CLIENT_TYPE.remove();
        ServiceMethodCallStatistic.clear();
    }

    @Override
    public String toString() {
        return String.format("ServiceMethodCaller{%s.%s}", serviceCaller.getServiceName(), method.getName());
    }
}
