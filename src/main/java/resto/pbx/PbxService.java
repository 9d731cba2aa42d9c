/*
 * Exposes call events as a remote service named "Pbx". Each operation takes a call id, two account
 * strings and the client program, and passes them unchanged to the PbxEvents method of the same
 * name. The class holds no state, so it imposes no order on the calls.
 */
package resto.pbx;

import resto.caller.Arg;
import resto.caller.Op;
import resto.event.PbxEvents;
import resto.rpc.RemoteService;

@RemoteService(name = "Pbx")
public class PbxService {

    @Op
    public static void firePbxCallIncoming(@Arg("callId") String callId,
                                           @Arg("accountRms") String accountRms,
                                           @Arg("accountClient") String accountClient,
                                           @Arg("rmsSoftware") PbxRmsClient pbxRmsClient)
    {
        PbxEvents.firePbxCallIncoming(callId, accountRms, accountClient, pbxRmsClient);
    }

    /**
     * The name matches PbxEvents.firePbxCallOutcoming, so renaming one without the other breaks
     * the forward.
     */
    @Op
    public static void firePbxCallOutcoming(@Arg("callId") String callId,
                                            @Arg("accountRms") String accountRms,
                                            @Arg("accountClient") String accountClient,
                                            @Arg("rmsSoftware") PbxRmsClient pbxRmsClient)
    {
        PbxEvents.firePbxCallOutcoming(callId, accountRms, accountClient, pbxRmsClient);
    }

    @Op
    public static void firePbxCallAccepted(@Arg("callId") String callId,
                                           @Arg("accountRms") String accountRms,
                                           @Arg("accountClient") String accountClient,
                                           @Arg("rmsSoftware") PbxRmsClient pbxRmsClient)
    {
        PbxEvents.firePbxCallAccepted(callId, accountRms, accountClient, pbxRmsClient);
    }

    @Op
    public static void firePbxCallRejected(@Arg("callId") String callId,
                                            @Arg("accountRms") String accountRms,
                                            @Arg("accountClient") String accountClient,
                                            @Arg("rmsSoftware") PbxRmsClient pbxRmsClient)
    {
        PbxEvents.firePbxCallRejected(callId, accountRms, accountClient, pbxRmsClient);
    }

    @Op
    public static void firePbxCallHungUp(@Arg("callId") String callId,
                                          @Arg("accountRms") String accountRms,
                                          @Arg("accountClient") String accountClient,
                                          @Arg("rmsSoftware") PbxRmsClient pbxRmsClient)
    {
        PbxEvents.firePbxCallHungUp(callId, accountRms, accountClient, pbxRmsClient);
    }
}
