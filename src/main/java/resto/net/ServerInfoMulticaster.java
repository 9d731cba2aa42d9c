/*
 * Sends a freshly serialized ServerInfo XML as one UDP datagram to a multicast group at a fixed
 * interval, on a single daemon thread. start opens the socket and schedules the task, with the
 * first send at once. stop shuts the executor down and closes the socket. Both methods are
 * synchronized so they do not interleave.
 */
package resto.net;

import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.MulticastSocket;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.jetbrains.annotations.NotNull;

import resto.NamedThreadFactory;
import resto.config.ServerInfo;
import resto.core.threadpool.ActivityExecutors;
import resto.db.XMLConverter;
import resto.utils.log4j.RestoLogger;

/**
 * Периодически рассылает в локальную сеть (UDP multicast) XML со сведениями о сервере ({@link ServerInfo}),
 * чтобы клиенты могли найти сервер.
 */
public class ServerInfoMulticaster {

    private static final RestoLogger LOG = RestoLogger.getLogger();

    @NotNull
    private final String groupAddress;
    private final int port;
    private final long intervalMillis;

    private ScheduledExecutorService executor;
    private MulticastSocket socket;

    public ServerInfoMulticaster(@NotNull String groupAddress, int port, long intervalMillis) {
        this.groupAddress = groupAddress;
        this.port = port;
        this.intervalMillis = intervalMillis;
    }

    public synchronized void start() throws Exception {
        // Resolves the group before creating anything, so an unknown host makes start fail without
        // leaving a socket or thread behind.
        InetAddress group = InetAddress.getByName(groupAddress);
        socket = new MulticastSocket();
        executor = ActivityExecutors.newScheduledThreadPoolExecutor(1, NamedThreadFactory.singleDaemon("ServerInfoMulticaster"));
        // Every exception in send is caught and logged there; an exception escaping a
        // scheduleAtFixedRate task would cancel all later runs.
        executor.scheduleAtFixedRate(() -> send(group), 0, intervalMillis, TimeUnit.MILLISECONDS);
        LOG.info.format("Server info multicasting to %s:%d every %d ms", groupAddress, port, intervalMillis);
    }

    public synchronized void stop() {
        if (executor != null) {
            // Stops the executor before closing the socket, so no new send is scheduled onto a
            // closed socket. A send already running may still fail, and it is only logged.
            executor.shutdownNow();
            executor = null;
        }
        if (socket != null) {
            socket.close();
            socket = null;
        }
    }

    private void send(@NotNull InetAddress group) {
        try {
            // ServerInfo is rebuilt on each run, so every packet carries current values.
            byte[] data = XMLConverter.INSTANCE.getXml(ServerInfo.newInstance()).getBytes(StandardCharsets.UTF_8);
            socket.send(new DatagramPacket(data, data.length, group, port));
        } catch (Exception e) {
            LOG.debug.format(e, "Cannot multicast server info");
        }
    }
}
