/*
 * Exposes a remote operation that saves a submitted SynchroEntity through EntityUtil and then
 * fires a creation event.
 */
package resto.chain.monitoring;

import resto.caller.Arg;
import resto.caller.Op;
import resto.core.EntityUtil;
import resto.db.ByValue;
import resto.event.BackEvents;
import resto.rpc.RemoteService;
import resto.utils.log4j.RestoLogger;

@RemoteService(name = "synchroEntity")
public class SynchroEntityService {
    private static final RestoLogger LOG = RestoLogger.getLogger();

    @Op
    public static SynchroEntity createSynchroEntity(@Arg(value = "synchroEntity") ByValue<SynchroEntity> synchroEntity) {
        SynchroEntity entity = EntityUtil.saveEntity(synchroEntity);
        // The event carries the submitted value, not the entity returned by the save.
        BackEvents.fireSynchroEntityCreated(synchroEntity.value());
        return entity;
    }

}
