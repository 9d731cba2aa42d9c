/*
 * A Runnable that re-registers the replication source node with the master server and then sends a
 * private copy of a template replication result through a remote caller. An output filter rewrites
 * the GUIDs along the way. Progress is published as a localized state string, and any failure is
 * logged and stored rather than thrown, so callers read getState and getThrowable. The replacement
 * map is kept by reference, so GUIDs assigned here are added to the caller's map and reused by
 * anything else sharing it.
 */
package resto.replication.importer.generator;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import resto.db.Guid;
import resto.localization.LocalizationUtil;
import resto.localization.generated.RestoServerErrors;
import resto.localization.generated.RestoServerResources;
import resto.replication.RemoteServiceCaller;
import resto.replication.ReplicationResult;
import resto.replication.ReplicationService;
import resto.replication.backoffice.ReplicationMasterServerService;
import resto.utils.io.GuidReplacementFilter;
import resto.utils.log4j.RestoLogger;
import resto.utils.reflect.ReflectionUtil;

/**
 * Имитирует РМС торговой точки: переподключает точку к Chain и экспортирует в него данные
 * с заменой идентификаторов.
 */
public class VirtualRmsImmitator implements Runnable {
    private static final RestoLogger LOG = RestoLogger.getLogger();

    private String departmentId;
    /**
     * Holds GUIDs that are sent unchanged. The constructor removes any GUID that already has a
     * replacement.
     */
    private Set<Guid> guidSavingSet;
    private Map<Guid, Guid> guidReplacementMap;
    private ReplicationResult replicationResult;
    private RemoteServiceCaller caller;
    /**
     * Shows "-" until run sets the first step.
     */
    private String state = "-";
    private Throwable throwable;

    @Override
    public void run() {
        try {
            setState(LocalizationUtil.getMessage(RestoServerResources.DisablingPointOfChain));
            // The source node is unregistered before it is registered again, in that order.
            caller.call(ReplicationMasterServerService.class, "unregistedServerNode", replicationResult.getSourceTargetPair().getSource());
            setState(LocalizationUtil.getMessage(RestoServerResources.ConnectionPointToChain));
            caller.call(ReplicationMasterServerService.class, "registerSlaveServerNode", replicationResult.getSourceTargetPair().getSource());
            setState(LocalizationUtil.getMessage(RestoServerResources.AnalysisIDs));

            setState(LocalizationUtil.getMessage(RestoServerResources.ExportDataToChain));
            // A GUID outside the saving set gets its existing replacement, or a new one stored in
            // the map, so repeated occurrences of one source GUID all map to the same new GUID. A
            // GUID in the saving set yields null.
            caller.setOutputStreamFilter(new GuidReplacementFilter(object -> {
                Guid guid = (Guid) object;
                if (!guidSavingSet.contains(guid)) {
                    Guid result = guidReplacementMap.get(guid);
                    if (result == null) {
                        result = Guid.next();
                        guidReplacementMap.put(guid, result);
                    }
                    return result;
                } else {
                    return null;
                }
            }));

            // Only calls made after the filter is installed have their GUIDs rewritten, so the
            // registration calls above go out unchanged.
            caller.call(ReplicationService.class, "importEntitiesUpdate", replicationResult);

            setState(LocalizationUtil.getMessage(RestoServerResources.Finish));
        } catch (Throwable t) {
            LOG.error.format(t, "Не удалось экспортировать в Chain данные торговой точки %s", departmentId);
            setThrowable(t);
        }
    }

    public VirtualRmsImmitator(String departmentId, Set<Guid> guidSavingSet,
                               Map<Guid, Guid> guidReplacementMap, ReplicationResult templateReplicationResult,
                               RemoteServiceCaller caller) {
        this.departmentId = departmentId;
        // The saving set is copied so the removal below leaves the caller's set untouched.
        this.guidSavingSet = new HashSet<>(guidSavingSet);
        this.guidReplacementMap = guidReplacementMap;
        // The template is deep-copied by reflection into a fresh instance, giving each imitator
        // its own result to send.
        replicationResult = ReflectionUtil.createInstance(ReplicationResult.class);
        ReflectionUtil.unsafeDeepCopy(templateReplicationResult, replicationResult);
        this.caller = caller;
        // An already-mapped GUID is always replaced, never kept: with saving set {A, B} and map
        // {B→C}, the set becomes {A} and B goes out as C.
        this.guidSavingSet.removeAll(this.guidReplacementMap.keySet());
    }

    public String getDepartmentId() {
        return departmentId;
    }

    public String getState() {
        return state;
    }

    /**
     * Each state change is also logged at debug level together with the department id.
     */
    public void setState(String state) {
        if (LOG.isDebugEnabled()) {
            LOG.debug(String.format("Экспорт данных в Chain для точки %s в состоянии %s", departmentId, state));
        }
        this.state = state;
    }

    public Throwable getThrowable() {
        return throwable;
    }

    public void setThrowable(Throwable throwable) {
        // The state becomes the localized error label followed by the throwable's toString.
        setState(LocalizationUtil.getMessage(RestoServerErrors.Error) + throwable);
        this.throwable = throwable;
    }
}
