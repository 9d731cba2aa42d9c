/*
 * Supplies runtime details for the server when it runs inside a servlet container: virtual server
 * and host names, the home and exploded directories derived from the web application's real path,
 * the context init parameters, and the reaction to a failed startup. The constructor resolves the
 * virtual server name first, then derives the host name from it, and stores both for the getters.
 * The path getters and getContextProperties query the ServletContext again on every call.
 * onStartupFailed picks between continuing and exiting from a system property or an init
 * parameter.
 */
package resto.server;

import java.io.File;
import java.lang.reflect.Method;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;

import org.jetbrains.annotations.NotNull;

import resto.RestoException;
import resto.utils.FileUtil;
import resto.utils.RuntimeUtil;
import resto.utils.collect.CollectionsUtil;
import resto.utils.log4j.RestoLogger;
import resto.utils.reflect.ReflectionUtil;

public class TomcatContext extends RuntimeContext {

    private static final RestoLogger LOG = RestoLogger.getLogger();

    private final ServletConfig servletConfig;
    private final String virtualServerName;
    private final String virtualHostname;

    public TomcatContext(ServletConfig servletConfig) {
        this.servletConfig = servletConfig;
        usesDatabase = true;
        // Order matters: calcVirtualHostname parses virtualServerName, which must already be
        // assigned.
        virtualServerName = calcVirtualServerName();
        virtualHostname = calcVirtualHostname();
        LOG.debug.format("Current virtual server name (not hostname!): %s", virtualServerName);
    }

    private String calcVirtualServerName() {
        //TODO: remove reflection when servlet spec 3.1 will be enabled
        @SuppressWarnings({"RedundantCast", "unchecked"})
        final Iterable<Method> methods = ReflectionUtil.findMethods((Class<Object>) (Class<?>) servletConfig.getServletContext().getClass(), "getVirtualServerName");
        // Reflection checks that the runtime ServletContext class has getVirtualServerName before
        // it is called, so a context class lacking it gets the fallback name instead of a failed
        // call.
        if (methods.iterator().hasNext()) {
            return servletConfig.getServletContext().getVirtualServerName();
        }

        LOG.warn.format("Servlet Spec 3.1 required. Please update to Tomcat 9.0.20 or newer: %s", servletConfig.getServletContext().getServerInfo());
        // This fallback is the value calcVirtualHostname maps straight to "localhost".
        return "Catalina/localhost";
    }

    private String calcVirtualHostname() {
        if ("Catalina/localhost".equals(virtualServerName)) {
            return "localhost";
        }

        // Splits engine/host form: "Catalina/shop" gives host "shop"; a name with no slash or with
        // two, such as "a/b/c", ends in the warning and "localhost".
        final String[] tokens = virtualServerName.split("/");
        if (tokens.length == 2) {
            return tokens[1];
        }

        LOG.warn.format("Cannot extract virtual host name from virtual server name %s.", virtualServerName);
        return "localhost";
    }

    @Override
    public String getVirtualServerName() {
        return virtualServerName;
    }

    @Override
    public String getVirtualHostname() {
        return virtualHostname;
    }

    @NotNull
    @Override
    public String getRestoServerHome() {
        return getPath(true);
    }

    @Override
    @NotNull
    public File getExplodedPath() {
        return new File(getPath(false));
    }

    @NotNull
    private String getPath(boolean home) {
        // Starts from the real path of /update/: for /srv/webapps/resto/update the exploded path
        // is /srv/webapps/resto and the home is /srv/webapps, each made canonical.
        final File webDirFile = new File(servletConfig.getServletContext().getRealPath("/update/"));
        File file;
        try {
            file = webDirFile.getParentFile().getCanonicalFile();
            // The exploded path returns here, so the init-parameter override and the directory
            // check below apply only to the home.
            if (!home) {
                return file.getAbsolutePath();
            }
            file = file.getParentFile().getCanonicalFile();
        } catch (Exception e) {
            throw RestoException.wrap(e).format("Can't define resto home");
        }
        final String redefineRestoHome = servletConfig.getServletContext().getInitParameter("redefine.resto.home");
        if (redefineRestoHome != null) {
            LOG.info("Using redefined resto home: " + redefineRestoHome);
            // The redefine.resto.home value is passed to FileUtil.resolvePath together with the
            // computed home path.
            file = FileUtil.resolvePath(file.getPath(), redefineRestoHome);
        }
        // Checked after any override, so a redefined home that is missing or is a plain file fails
        // here.
        if (!file.isDirectory()) {
            throw RestoException.format("%s is not directory", file);
        }
        return file.getAbsolutePath();
    }

    @Override
    @NotNull
    public Map<String, String> getContextProperties() {
        final ServletContext servletContext = servletConfig.getServletContext();
        // LinkedHashMap keeps the container's enumeration order, and a new map per call means
        // caller changes never reach the context.
        final Map<String, String> contextParams = new LinkedHashMap<>();
        for (final String name : Collections.list(servletContext.getInitParameterNames())) {
            contextParams.put(name, servletContext.getInitParameter(name));
        }
        return contextParams;
    }

    @Override
    public void onStartupFailed() {
        // The JVM system property is listed first, so it wins over the init parameter of the same
        // name when both are set.
        final String actionString = CollectionsUtil.firstNotNull(
                System.getProperties().getProperty("resto.startup.failed"),
                servletConfig.getServletContext().getInitParameter("resto.startup.failed")
        );
        // An absent value means SYSTEM_EXIT; Enum.valueOf is case-sensitive and throws
        // IllegalArgumentException for a name such as "exit".
        final StartupFailedAction action = actionString == null ? StartupFailedAction.SYSTEM_EXIT : StartupFailedAction.valueOf(actionString);
        LOG.fatal.format("Startup failed. Executing action specified in \"resto.startup.failed\": %s", action);
        switch (action) {
            case CONTINUE:
                //nothing to do
                break;
            case SYSTEM_EXIT:
                RuntimeUtil.forceSystemExit(1);
                break;
            // Reached for any other StartupFailedAction constant, so a new constant needs its own
            // case here.
            default:
                throw new IllegalArgumentException(String.format("Action not supported: %s", action));
        }
    }
}
