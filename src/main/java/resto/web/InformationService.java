/*
 * Exposes a remote "information" service with three static, non-transacted operations: it reports
 * an agent's time delta, returns the server clock, and logs averaged timing figures sent by the
 * caller.
 */
package resto.web;

import resto.caller.Arg;
import resto.caller.Op;
import resto.db.Guid;
import resto.devices.agent.AgentServlet;
import resto.rpc.NotTransacted;
import resto.rpc.RemoteService;
import resto.rpc.VisibleForFront;
import resto.utils.log4j.RestoLogger;

@RemoteService(name = "information")
public class InformationService {

    private static final RestoLogger LOG = RestoLogger.getLogger();

    @Op
    @NotTransacted
    public static long getAgentDelta(@Arg("agentId") Guid agentId) {
        // Delegates wholly to the agent servlet, adding no checks of its own.
        return AgentServlet.getAgentDelta(agentId);
    }

    @Op(dontSendEntityUpdates = true)
    @NotTransacted
    @VisibleForFront(impersonationMode = VisibleForFront.ImpersonationMode.ALLOWED)
    public static long getServerUnixTimeInMillis() {
        // Milliseconds since the Unix epoch, read from the server's wall clock.
        return System.currentTimeMillis();
    }

    @Op
    @NotTransacted
    public static void writeTimeDiagnosticsToServerLog(@Arg("delta") long delta,
            @Arg("responseDuration") long responseDuration)
    {
        LOG.info(String.format("Average time difference: %d ms, average response duration: %d ms.", delta,
                responseDuration));
    }

}
