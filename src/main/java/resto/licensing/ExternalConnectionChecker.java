/*
 * Decides whether the server may connect to external services. Each of the two service-specific
 * pairs reads its own developer crm id from RestoProperties and hands it to canWorkWith, which
 * answers true or false, or to assertWorkWith, which throws. Both fall back to the general
 * developer crm id when given null and share getErrorDescription, which returns null when the
 * connection is allowed and otherwise a message to log.
 */
package resto.licensing;

import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.Nullable;

import resto.RestoException;
import resto.RestoProperties;
import resto.core.RestoServiceLocator;
import resto.replication.RmsHasNoDepartmentException;
import resto.replication.ServerInstance;
import resto.utils.log4j.RestoLogger;

/**
 * Хранилище общих методов для проверки разрешено ли соединяться с внешними сервисами с учетом разрешения/запрета,
 * настроечных параметров и настроек текущего ресторана.
 */
public class ExternalConnectionChecker {
    private static final RestoLogger LOG = RestoLogger.getLogger();

    public static boolean canWorkWithIikoBiz() {
        return canWorkWith(RestoServiceLocator.get(RestoProperties.class).getDeveloperCrmIdIikoBiz());
    }

    public static void assertWorkWithIikoBiz() {
        assertWorkWith(RestoServiceLocator.get(RestoProperties.class).getDeveloperCrmIdIikoBiz());
    }

    public static boolean canWorkWithIikoTransport() {
        return canWorkWith(RestoServiceLocator.get(RestoProperties.class).getDeveloperCrmIdIikoTransport());
    }

    public static void assertWorkWithIikoTransport() {
        assertWorkWith(RestoServiceLocator.get(RestoProperties.class).getDeveloperCrmIdIikoTransport());
    }

    /**
     * Logs the reason and returns false instead of throwing; the fallback id may itself be null.
     */
    public static boolean canWorkWith(@Nullable String configCrmId) {
        if (configCrmId == null) {
            configCrmId = RestoServiceLocator.get(RestoProperties.class).getDeveloperCrmId();
        }
        String error = getErrorDescription(configCrmId);
        if (error != null) {
            LOG.error(error);
            return false;
        }
        return true;
    }

    public static void assertWorkWith(@Nullable String configCrmId) {
        if (configCrmId == null) {
            configCrmId = RestoServiceLocator.get(RestoProperties.class).getDeveloperCrmId();
        }
        String error = getErrorDescription(configCrmId);
        if (error != null) {
            LOG.error(error);
            // The same message is logged and thrown, so asserting callers stop here.
            throw new RestoException(error);
        }
    }

    @Nullable
    private static String getErrorDescription(@Nullable String configCrmId) {
        // The crm id comparison runs only in developer sandbox mode; otherwise checks go straight
        // to the server instance.
        if (LicenseService.isDeveloperSandboxMode()) {
            String currentDepartmentCrmId;
            try {
                currentDepartmentCrmId = LicenseService.processAndGetCrmIdOfCurrentDepartment();
            } catch (IllegalStateException | RmsHasNoDepartmentException e) {
                String message = String.format("Failed to determine crmId in Database: %s", e.getMessage());
                if (LOG.isTraceEnabled()) {
                    LOG.trace(message, e);
                }
                return message;
            }

            // A null configured id is always refused in sandbox mode, even when the database id is
            // also null.
            if (configCrmId == null || !StringUtils.equals(configCrmId, currentDepartmentCrmId)) {
                return String.format("Cannot connect to external services in developer sandbox mode. " +
                        "CrmId in Database (%s) and resto.properties (developer-crmid-*=%s) are not equal.",
                        currentDepartmentCrmId, configCrmId);
            }
        }

        // These checks apply in every mode.
        ServerInstance serverInstance = ServerInstance.getCurrent();

        if (!serverInstance.isWellFormed()) {
            return "JMS: server is not well formed, cannot receive orders";
        }
        // Crm id consistency is checked only when the server is not a chain.
        if (!ServerInstance.isChain() && !LicenseService.checkCrmIdConsistence()) {
            return "JMS: crmId is not consistent";
        }
        return null;
    }


}
