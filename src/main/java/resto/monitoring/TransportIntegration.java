/*
 * Exposes over JMX what a transport integration plugin needs from the server: whether the runtime
 * has started, a base URL and the predefined transport user's account data. Every attribute read
 * looks its services up from the service locator. The URL is assembled from the network settings,
 * the virtual host name and the multicast server path. Both user attributes load the same user by
 * a fixed predefined id inside a transaction.
 */
package resto.monitoring;

import java.util.List;

import org.jetbrains.annotations.Nullable;
import org.springframework.jmx.export.annotation.ManagedAttribute;
import org.springframework.jmx.export.annotation.ManagedResource;

import resto.RestoProperties;
import resto.RestoRuntimeManager;
import resto.core.RestoServiceLocator;
import resto.db.EntityManager;
import resto.db.Guid;
import resto.db.PredefinedGuids;
import resto.front.User;
import resto.net.NetSettingsRetriever;
import resto.server.RuntimeContext;
import resto.utils.Pair;

/**
 * Параметры для настройки на стороне сервера для плагина интеграции с транспортом.
 */
@ManagedResource(description = "Параметры для плагина интеграции с транспортом")
public class TransportIntegration {

    /**
     * Fixed id of the predefined transport user, shared by both user attributes.
     */
    private final static Guid USER_ID = PredefinedGuids.USER_TRANSPORT.getId();

    @ManagedAttribute
    public boolean isStarted() {
        return RestoServiceLocator.get(RestoRuntimeManager.class).isStarted();
    }

    @ManagedAttribute
    @Nullable
    public String getUrl() {
        List<Pair<String, Integer>> netSettings = RestoServiceLocator.get(NetSettingsRetriever.class).getNetSettings();
        // With no network settings there is no scheme or port to build from, so the attribute is
        // null.
        if (netSettings.isEmpty()) {
            return null;
        }

        // An entry whose scheme is exactly "http" wins. Otherwise the first entry is used, so with
        // only ("https", 8443) the URL uses https and 8443.
        Pair<String, Integer> httpNetSetting = netSettings.stream().filter(pair -> "http".equals(pair.getFirst()))
                .findAny()
                .orElseGet(() -> netSettings.get(0));
        String scheme = httpNetSetting.getFirst();
        Integer port = httpNetSetting.getSecond();

        String address = RuntimeContext.getRuntimeContext().getVirtualHostname();
        String context = RestoServiceLocator.get(RestoProperties.class).getServerPathForMulticast();
        return String.format("%s://%s:%s%s", scheme, address, port, context);
    }

    @ManagedAttribute
    @Nullable
    public String getUserName() {
        User user = getTransportUser();
        // Null when no user with the predefined id is found.
        return user == null ? null : user.getLoginName();
    }

    @ManagedAttribute
    @Nullable
    public String getUserPassword() {
        User user = getTransportUser();
        return user == null ? null : user.getPasswordHashActive();
    }

    @Nullable
    private static User getTransportUser() {
        EntityManager em = RestoServiceLocator.get(EntityManager.class);
        // The lookup runs inside callTransacted so the entity is read within a transaction; the
        // result may be null, as the annotation marks.
        return em.callTransacted(() -> em.get(User.class, USER_ID));
    }
}
