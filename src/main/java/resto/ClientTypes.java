/*
 * Defines the client-type strings and predicates that classify a type string. Each predicate calls
 * equals on a constant with the argument, so a null or unknown type matches none of them.
 */
package resto;

import org.jetbrains.annotations.Nullable;

/**
 * Типы клиентов сервера (значение заголовка типа авторизации).
 */
public final class ClientTypes {

    public static final String BACK = "BACK";
    public static final String FRONT_FF = "FRONT_FF";
    public static final String FRONT_TS = "FRONT_TS";
    public static final String SERVER = "SERVER";
    public static final String INTEGRATION = "INTEGRATION";
    public static final String INTEGRATION_LIGHT = "INTEGRATION_LIGHT";
    public static final String DELIVERY = "DELIVERY";
    public static final String UPDATER = "UPDATER";
    public static final String RESTAPI = "RESTAPI";

    /**
     * Lists all nine constants in declaration order. The array is public and its elements can be
     * reassigned, and any such write is seen by every reader.
     */
    public static final String[] ALL_CLIENT_TYPES = {
            BACK, FRONT_FF, FRONT_TS, SERVER, INTEGRATION, INTEGRATION_LIGHT, DELIVERY, UPDATER, RESTAPI
    };

    private ClientTypes() {
    }

    public static boolean isBack(@Nullable String clientType) {
        return BACK.equals(clientType);
    }

    public static boolean isFront(@Nullable String clientType) {
        // Both front variants, FRONT_FF and FRONT_TS, count as front.
        return FRONT_FF.equals(clientType) || FRONT_TS.equals(clientType);
    }

    public static boolean isServer(@Nullable String clientType) {
        return SERVER.equals(clientType);
    }

    public static boolean isIntegration(@Nullable String clientType) {
        // INTEGRATION_LIGHT counts as integration as well as INTEGRATION.
        return INTEGRATION.equals(clientType) || INTEGRATION_LIGHT.equals(clientType);
    }

    public static boolean isDelivery(@Nullable String clientType) {
        return DELIVERY.equals(clientType);
    }

    public static boolean isUpdater(@Nullable String clientType) {
        return UPDATER.equals(clientType);
    }

    /** Клиент, с которым работает человек (бэк-офис или фронт). */
    public static boolean isHumanInteractionClient(@Nullable String clientType) {
        // True only for BACK, FRONT_FF and FRONT_TS. SERVER, INTEGRATION, INTEGRATION_LIGHT,
        // DELIVERY, UPDATER and RESTAPI all give false.
        return isBack(clientType) || isFront(clientType);
    }
}
