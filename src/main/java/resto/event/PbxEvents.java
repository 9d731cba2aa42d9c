/*
 * Records telephony call events, one public method per call stage: incoming, outgoing, accepted,
 * rejected and hung up. Each method passes its own type string to createPbxEvent and saves the
 * result. createPbxEvent builds the event through setCommonFields, so every stage carries the same
 * four attributes: call id, both account strings and the localized name of the RMS client value.
 * Because pbxCallId is present on every stage, the events of one call can be matched by it.
 */
package resto.event;

import resto.localization.LocalizationUtil;
import resto.pbx.PbxRmsClient;

public class PbxEvents implements UserEventFactory {


    // ========== Events ==========

    public static void firePbxCallIncoming(String callId,
                                           String accountRms,
                                           String accountClient,
                                           PbxRmsClient rmsSoftware) {
        // The five fire methods differ only in the event type string passed here.
        createPbxEvent("pbxCallIncoming", callId, accountRms, accountClient, rmsSoftware).save();
    }

    public static void firePbxCallOutcoming(String callId,
                                            String accountRms,
                                            String accountClient,
                                            PbxRmsClient rmsSoftware) {
        createPbxEvent("pbxCallOutcoming", callId, accountRms, accountClient, rmsSoftware).save();
    }

    public static void firePbxCallAccepted(String callId,
                                           String accountRms,
                                           String accountClient,
                                           PbxRmsClient rmsSoftware) {
        createPbxEvent("pbxCallAccepted", callId, accountRms, accountClient, rmsSoftware).save();
    }

    public static void firePbxCallRejected(String callId,
                                           String accountRms,
                                           String accountClient,
                                           PbxRmsClient rmsSoftware) {
        createPbxEvent("pbxCallRejected", callId, accountRms, accountClient, rmsSoftware).save();
    }

    public static void firePbxCallHungUp(String callId,
                                         String accountRms,
                                         String accountClient,
                                         PbxRmsClient rmsSoftware) {
        createPbxEvent("pbxCallHungUp", callId, accountRms, accountClient, rmsSoftware).save();
    }

    /**
     * Returns the built but unsaved event; each fire method then saves it.
     */
    private static UserEvent createPbxEvent(String eventType,
                                      String callId,
                                      String accountRms,
                                      String accountClient,
                                      PbxRmsClient rmsSoftware) {
        UserEventBuilder builder = new UserEventBuilder(eventType);
        setCommonFields(builder, callId, accountRms, accountClient, rmsSoftware);
        return builder.getEvent();
    }


    /**
     * Writes the attributes shared by every call stage into the given builder; the builder is
     * changed in place and nothing is returned.
     */
    private static void setCommonFields(UserEventBuilder builder,
                                        String callId,
                                        String accountRms,
                                        String accountClient,
                                        PbxRmsClient rmsSoftware) {
        builder.setAttribute("pbxCallId", callId);
        builder.setAttribute("pbxAccountRms", accountRms);
        builder.setAttribute("pbxAccountClient", accountClient);
        // The client value is stored as its localized enum name rather than the enum itself.
        builder.setAttribute("pbxRmsSoftware", LocalizationUtil.getEnumName(rmsSoftware));
    }


}
