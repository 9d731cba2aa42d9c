/*
 * Keeps listeners of one interface together with a dynamic proxy of that interface, which forwards
 * each call to every listener in turn. The list is a CopyOnWriteArrayList, so add and remove may
 * run while a broadcast iterates. The proxy returns null for every broadcast call, so listener
 * methods are expected to be void.
 */
package resto.utils;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.jetbrains.annotations.NotNull;

import resto.utils.log4j.RestoLogger;

/**
 * Список слушателей с рассыльщиком: вызов метода у {@link #getMulticaster()} вызывает его у всех слушателей.
 * Исключение одного слушателя логируется и не мешает остальным.
 *
 * @param <T> интерфейс слушателя
 */
public class Listeners<T> {
    private static final RestoLogger LOG = RestoLogger.getLogger();

    private final List<T> listeners = new CopyOnWriteArrayList<>();
    @NotNull
    private final T multicaster;

    @SuppressWarnings("unchecked")
    private Listeners(@NotNull Class<? super T> listenerInterface) {
        multicaster = (T) Proxy.newProxyInstance(listenerInterface.getClassLoader(), new Class<?>[]{listenerInterface},
                (proxy, method, args) -> {
                    // Object methods are not broadcast: equals compares proxy identity, and the
                    // rest, such as hashCode and toString, run on this Listeners object.
                    if (method.getDeclaringClass() == Object.class) {
                        if ("equals".equals(method.getName())) {
                            return proxy == args[0];
                        }
                        return method.invoke(this, args);
                    }
                    // Iterates over a snapshot, so a listener added or removed during this
                    // broadcast does not change this round.
                    for (T listener : listeners) {
                        invoke(listener, method, args);
                    }
                    return null;
                });
    }

    @NotNull
    public static <T> Listeners<T> create(@NotNull Class<? super T> listenerInterface) {
        return new Listeners<>(listenerInterface);
    }

    public void add(@NotNull T listener) {
        listeners.add(listener);
    }

    public boolean remove(@NotNull T listener) {
        return listeners.remove(listener);
    }

    @NotNull
    public T getMulticaster() {
        return multicaster;
    }

    private static void invoke(Object listener, Method method, Object[] args) throws IllegalAccessException {
        try {
            // An exception thrown by a listener arrives wrapped in InvocationTargetException and
            // is logged with its cause, so the remaining listeners still run;
            // IllegalAccessException is not caught and ends the broadcast.
            method.invoke(listener, args);
        } catch (InvocationTargetException e) {
            LOG.error.format(e.getCause(), "Listener %s failed in %s", listener, method.getName());
        }
    }
}
