package resto.core;

import org.jetbrains.annotations.NotNull;
import org.springframework.context.support.ClassPathXmlApplicationContext;

import resto.utils.log4j.RestoLogger;

/**
 * Статический доступ к сервисам сервера. По умолчанию сервисы берутся из контекста Spring,
 * который поднимается из {@value #CORE_CONTEXT} при первом обращении.
 */
public final class RestoServiceLocator {

    private static final RestoLogger LOG = RestoLogger.getLogger();

    private static final String CORE_CONTEXT = "/spring/core.xml";

    /**
     * Режим БД: изменения сущностей пишутся в базу сразу, без кэша и отложенной записи.
     * Включается системным свойством {@code resto.db.mode=true}.
     */
    public static final boolean DB_MODE = Boolean.getBoolean("resto.db.mode");

    private static volatile ServiceLocator instance;

    private RestoServiceLocator() {
    }

    /**
     * Сервис заданного типа. Результат можно присвоить переменной типа реализации
     * (например, {@code AsyncEntityManager em = get(EntityManager.class)}); если сервис другого типа,
     * будет {@link ClassCastException}.
     */
    @NotNull
    @SuppressWarnings("unchecked")
    public static <T> T get(@NotNull Class<? super T> type) {
        return (T) getInstance().getService(type);
    }

    @NotNull
    public static ServiceLocator getInstance() {
        // Double-checked locking. The volatile field makes the locator visible to other threads
        // once it is published.
        ServiceLocator locator = instance;
        if (locator == null) {
            synchronized (RestoServiceLocator.class) {
                locator = instance;
                if (locator == null) {
                    LOG.info("Creating application context from " + CORE_CONTEXT);
                    // Локатор доступен ещё до создания бинов: их конструкторы сами обращаются к RestoServiceLocator.
                    ClassPathXmlApplicationContext context = new ClassPathXmlApplicationContext(new String[]{CORE_CONTEXT}, false);
                    // The locator is published before refresh(). Bean constructors that call get()
                    // during refresh on this thread then see it and do not create a second
                    // context.
                    locator = new SpringServiceLocator(context);
                    instance = locator;
                    try {
                        context.refresh();
                    } catch (RuntimeException e) {
                        // Clearing it on failure makes the next call retry. The failed context is
                        // not closed here.
                        instance = null;
                        throw e;
                    }
                }
            }
        }
        return locator;
    }

    /** Выполнить действие с заданным локатором; прежний локатор восстанавливается после. */
    public static void runWithLocator(@NotNull ServiceLocator locator, @NotNull Runnable action) {
        ServiceLocator previous;
        // The swap is synchronized so it cannot interleave with lazy creation in getInstance. The
        // replaced locator is not shut down.
        synchronized (RestoServiceLocator.class) {
            previous = instance;
            instance = locator;
        }
        try {
            action.run();
        } finally {
            synchronized (RestoServiceLocator.class) {
                // This runs even when the action throws. A locator set by another thread in the
                // meantime is overwritten.
                instance = previous;
            }
        }
    }

    /** Закрыть текущий локатор (контекст Spring); следующее обращение создаст новый. */
    public static void shutdown() {
        ServiceLocator locator;
        synchronized (RestoServiceLocator.class) {
            // The locator is detached under the lock and closed outside it, so a slow close does
            // not block getInstance.
            locator = instance;
            instance = null;
        }
        if (locator != null) {
            locator.shutdown();
        }
    }
}
