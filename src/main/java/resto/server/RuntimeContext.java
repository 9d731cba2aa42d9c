/*
 * Holds the process-wide description of where the server runs and provides a console
 * implementation of it. Startup code installs one instance through setRuntimeContext or
 * setRuntimeContextIfNotSet. Later code reads it through getRuntimeContext, which throws if
 * nothing has been installed yet. Subclasses supply names, home and application directories,
 * context properties and the reaction to a failed startup. The console variant derives its paths
 * from the working directory and exits the process on failure.
 */
package resto.server;

import java.io.File;
import java.util.Collections;
import java.util.Map;

import org.jetbrains.annotations.NotNull;

import resto.RestoException;
import resto.utils.RuntimeUtil;
import resto.utils.log4j.RestoLogger;

/**
 * Окружение, в котором запущен сервер (Tomcat или консольная утилита).
 * Текущий контекст задаётся один раз при запуске.
 */
public abstract class RuntimeContext {

    private static final RestoLogger LOG = RestoLogger.getLogger();

    /**
     * Volatile so that a context installed on one thread is visible to readers on others without
     * locking.
     */
    private static volatile RuntimeContext runtimeContext;

    /** Работает ли сервер с базой данных. */
    protected boolean usesDatabase;

    @NotNull
    public static RuntimeContext getRuntimeContext() {
        // The field is read once into a local, so the null check and the return use the same
        // value.
        RuntimeContext context = runtimeContext;
        if (context == null) {
            throw RestoException.format("Runtime context is not set");
        }
        return context;
    }

    public static void setRuntimeContext(@NotNull RuntimeContext context) {
        // Overwrites unconditionally; in contrast, the synchronized check-then-set in
        // setRuntimeContextIfNotSet keeps whichever installer got there first.
        runtimeContext = context;
    }

    public static synchronized void setRuntimeContextIfNotSet(@NotNull RuntimeContext context) {
        if (runtimeContext == null) {
            runtimeContext = context;
        }
    }

    /** Контекст консольной утилиты: домашний каталог — текущий каталог процесса. */
    @NotNull
    public static RuntimeContext createConsoleContext(boolean usesDatabase) {
        return new ConsoleContext(usesDatabase);
    }

    public boolean usesDatabase() {
        return usesDatabase;
    }

    /** Нужно ли загружать данные из базы при запуске. */
    public boolean needsLoadDatabase() {
        // Returns usesDatabase by default; since the method is not final, a subclass can override
        // it to skip loading while still using the database.
        return usesDatabase;
    }

    public abstract String getVirtualServerName();

    public abstract String getVirtualHostname();

    @NotNull
    public abstract String getRestoServerHome();

    /** Каталог развёрнутого приложения. */
    @NotNull
    public abstract File getExplodedPath();

    /** Параметры контекста приложения. */
    @NotNull
    public abstract Map<String, String> getContextProperties();

    /** Действие при неудачном запуске. */
    public abstract void onStartupFailed();

    private static class ConsoleContext extends RuntimeContext {

        ConsoleContext(boolean usesDatabase) {
            this.usesDatabase = usesDatabase;
        }

        @Override
        public String getVirtualServerName() {
            return "Console/localhost";
        }

        @Override
        public String getVirtualHostname() {
            return "localhost";
        }

        @NotNull
        @Override
        public String getRestoServerHome() {
            // Resolved from the user.dir system property on every call.
            return new File(System.getProperty("user.dir")).getAbsolutePath();
        }

        @NotNull
        @Override
        public File getExplodedPath() {
            return new File(getRestoServerHome());
        }

        @NotNull
        @Override
        public Map<String, String> getContextProperties() {
            return Collections.emptyMap();
        }

        @Override
        public void onStartupFailed() {
            LOG.fatal.format("Startup failed. Exiting");
            // Exit status 1 reports the failure to whatever launched the process.
            RuntimeUtil.forceSystemExit(1);
        }
    }
}
