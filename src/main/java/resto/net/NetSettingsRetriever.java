/*
 * Lists the scheme and port of each non-AJP connector registered in the platform MBean server. It
 * queries JMX names of type Connector and reads their protocol, scheme and port attributes.
 */
package resto.net;

import java.lang.management.ManagementFactory;
import java.util.ArrayList;
import java.util.List;

import javax.management.MBeanServer;
import javax.management.ObjectName;

import org.jetbrains.annotations.NotNull;

import resto.RestoException;
import resto.utils.Pair;

/**
 * Сетевые настройки сервера: схемы и порты HTTP-коннекторов Tomcat (из JMX).
 */
public class NetSettingsRetriever {

    /** Пары (схема, порт) HTTP(S)-коннекторов; коннекторы AJP пропускаются. */
    @NotNull
    public List<Pair<String, Integer>> getNetSettings() {
        MBeanServer server = ManagementFactory.getPlatformMBeanServer();
        List<Pair<String, Integer>> settings = new ArrayList<>();
        try {
            // The wildcard domain matches connectors in any JMX domain; when there are no such
            // MBeans the result is an empty list.
            for (ObjectName connector : server.queryNames(new ObjectName("*:type=Connector,*"), null)) {
                String protocol = String.valueOf(server.getAttribute(connector, "protocol"));
                // A case-insensitive test, so any protocol string containing ajp in any letter
                // case is skipped.
                if (!protocol.toUpperCase().contains("AJP")) {
                    settings.add(Pair.create(String.valueOf(server.getAttribute(connector, "scheme")),
                            ((Number) server.getAttribute(connector, "port")).intValue()));
                }
            }
        } catch (Exception e) {
            // Any JMX failure aborts the whole list, including a port attribute that is not a
            // Number and fails the cast.
            throw RestoException.wrap(e).format("Cannot read connectors settings");
        }
        return settings;
    }
}
