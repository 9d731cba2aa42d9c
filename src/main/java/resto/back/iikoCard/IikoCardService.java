/*
 * Exposes remote operations under the service name "iikoCard": three forward a caller-supplied
 * text unchanged to BackEvents as created, modified or deleted notifications, and one applies a
 * settings object through EntityUtil.updateEntity.
 */
package resto.back.iikoCard;

import org.jetbrains.annotations.NotNull;

import resto.caller.Arg;
import resto.caller.Op;
import resto.core.EntityUtil;
import resto.db.ByValue;
import resto.event.BackEvents;
import resto.rpc.RemoteService;

@RemoteService(name = "iikoCard")
public class IikoCardService {

    /**
     * Оповещает о создании объекта iikoCard
     * @param iikoCardCreationInfo информация о создаваемом объекте
     */
    @Op
    public static void fireIikoCardObjectCreated(@Arg("comment") String iikoCardCreationInfo) {
        BackEvents.fireIikoCardObjectCreated(iikoCardCreationInfo);
    }

    @Op
    public static void fireIikoCardObjectModified(@Arg("comment") String iikoCardModificationInfo) {
        BackEvents.fireIikoCardObjectModified(iikoCardModificationInfo);
    }

    @Op
    public static void fireIikoCardObjectDeleted(@Arg("comment") String iikoCardDeleteInfo) {
        BackEvents.fireIikoCardObjectDeleted(iikoCardDeleteInfo);
    }

    @Op
    public static void updateIikoCardSettings(@Arg("iikoCardSettings")@NotNull ByValue<IikoCardSettings> iikoCardSettings){
        // The settings arrive wrapped in ByValue and the wrapper itself is passed on.
        EntityUtil.updateEntity(iikoCardSettings);
    }

}
