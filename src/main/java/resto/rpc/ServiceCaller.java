/*
 * Wraps a remote service class for reflective calls. The constructor takes the service name from
 * the RemoteService annotation, or from the simple class name if no name is given. It then
 * collects the public methods accepted by isRemoteMethod into a name-sorted map of
 * ServiceMethodCaller objects, each of which holds a reference back to this caller. Lookups go by
 * method name only. The instance used for non-static methods is resolved on first use and cached
 * in a volatile field.
 */
package resto.rpc;

import java.lang.reflect.Method;
import java.lang.reflect.Parameter;
import java.util.Collection;
import java.util.Collections;
import java.util.Map;
import java.util.TreeMap;

import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.RestoException;
import resto.caller.Arg;
import resto.caller.Op;
import resto.core.RestoServiceLocator;

/**
 * Вызыватель удаленного сервиса: класс с {@link RemoteService} и его методы. Удаленно вызываются
 * публичные методы, помеченные {@link Op}, у которых все параметры помечены {@link Arg}; нестатические —
 * у экземпляра сервиса ({@link #getInstance()}).
 */
public class ServiceCaller<T> {

    @NotNull
    private final Class<T> serviceClass;
    @NotNull
    private final String serviceName;
    /**
     * The TreeMap keeps names sorted for getMethodNames. Overloads with the same name overwrite
     * each other, so only one survives per name.
     */
    private final Map<String, ServiceMethodCaller> methodCallers = new TreeMap<>();
    /**
     * Volatile, so an instance set by one thread is visible to others. Two threads on first use
     * may both resolve it, and either result may end up stored.
     */
    @Nullable
    private volatile T instance;

    public ServiceCaller(@NotNull Class<T> serviceClass) {
        this.serviceClass = serviceClass;
        final RemoteService annotation = serviceClass.getAnnotation(RemoteService.class);
        // An empty name() counts as unset; for example, a class Foo annotated with @RemoteService
        // and no name is served as "Foo".
        this.serviceName = annotation == null || annotation.name().isEmpty()
                ? serviceClass.getSimpleName() : annotation.name();
        // getMethods includes inherited public methods, so an @Op method from a superclass is
        // exposed too.
        for (Method method : serviceClass.getMethods()) {
            if (isRemoteMethod(method)) {
                methodCallers.put(method.getName(), new ServiceMethodCaller(this, method));
            }
        }
    }

    /**
     * Вызыватель сервиса из {@link ServicesRegistry}, а если класс там не зарегистрирован — новый.
     */
    @SuppressWarnings("unchecked")
    @NotNull
    public static <T> ServiceCaller<T> of(@NotNull Class<T> serviceClass) {
        // The unchecked cast relies on the registry returning a caller for the same class that was
        // asked for.
        final ServiceCaller<?> registered = ServicesRegistry.INSTANCE.getServiceCaller(serviceClass);
        // Each call for an unregistered class builds a new caller and scans its methods again.
        return registered != null ? (ServiceCaller<T>) registered : new ServiceCaller<>(serviceClass);
    }

    private static boolean isRemoteMethod(Method method) {
        if (!method.isAnnotationPresent(Op.class)) {
            return false;
        }
        // A method with no parameters passes this loop, so @Op alone makes it remote.
        for (Parameter parameter : method.getParameters()) {
            if (!parameter.isAnnotationPresent(Arg.class)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Экземпляр сервиса для нестатических методов: бин контекста, а если его нет — созданный конструктором без аргументов.
     */
    @NotNull
    T getInstance() {
        // The volatile field is read once into a local, so the null check and the return use the
        // same value.
        T result = instance;
        if (result == null) {
            // A service from the locator takes precedence over reflective construction.
            result = RestoServiceLocator.getInstance().tryGetService(serviceClass);
            if (result == null) {
                try {
                    // A missing or inaccessible no-argument constructor raises a
                    // ReflectiveOperationException, which is rethrown through
                    // RestoException.rethrow.
                    result = serviceClass.getDeclaredConstructor().newInstance();
                } catch (ReflectiveOperationException e) {
                    throw RestoException.rethrow(e);
                }
            }
            instance = result;
        }
        return result;
    }

    @NotNull
    public Class<T> getServiceClass() {
        return serviceClass;
    }

    @NotNull
    public String getServiceName() {
        return serviceName;
    }

    @Nullable
    public ServiceMethodCaller getMethodCaller(@Nullable String methodName) {
        // Null or empty names return null before the lookup, because TreeMap.get(null) throws
        // NullPointerException.
        return StringUtils.isEmpty(methodName) ? null : methodCallers.get(methodName);
    }

    @NotNull
    public Collection<String> getMethodNames() {
        // A read-only view backed by the map, in sorted name order.
        return Collections.unmodifiableSet(methodCallers.keySet());
    }

    @Override
    public String toString() {
        return String.format("ServiceCaller{%s: %s}", serviceName, serviceClass.getName());
    }
}
