/*
 * On a server that is not a chain node, this gives every created or updated RestoEvent a
 * department if it has none. initialize registers a listener on the AsyncEntityManager. The
 * listener asks getDefaultDepartment, which looks up the RMS department and caches it. While no
 * department can be found, the event is left as it is.
 */
package resto.chain.corporation.compatibility;

import resto.chain.corporation.CorporationService;
import resto.chain.corporation.DepartmentEntity;
import resto.config.ServerComponent;
import resto.db.AbstractObjectEventListener;
import resto.db.AsyncEntityManager;
import resto.event.RestoEvent;
import resto.replication.ServerInstance;
import resto.utils.log4j.RestoLogger;

public class RmsAutoDepartmentLinker implements ServerComponent {
    private static final RestoLogger LOG = RestoLogger.getLogger();

    private final AsyncEntityManager entityManager;

    public RmsAutoDepartmentLinker(AsyncEntityManager asyncEntityManager) {
        this.entityManager = asyncEntityManager;
    }

    @Override
    public void initialize() {
        // Chain servers register no listener, so their events never get a default department here.
        if(!ServerInstance.isChain()) {
            entityManager.addListener(RestoEvent.class, new RestoEventListener());
        }
    }

    /**
     * Stays null until a lookup succeeds, so a failed or skipped lookup is tried again on the next
     * call. It is volatile so that listener calls on other threads see a stored value.
     */
    private volatile DepartmentEntity defaultDepartment;

    public DepartmentEntity getDefaultDepartment() {
        if(defaultDepartment == null) {
            try {
                // The hierarchy is only queried once some non-deleted department exists; with
                // none, null is returned and nothing is cached.
                if (!entityManager.getAllNotDeletedCopy(DepartmentEntity.class).isEmpty()) {
                    defaultDepartment = CorporationService.getRMSCorporatedHierarchy().getDepartment();
                }
            } catch (Exception e) {
                LOG.error.format(e, "Unable to determine current RMS department");
            }
        }
        return defaultDepartment;
    }

    private class RestoEventListener extends AbstractObjectEventListener<RestoEvent> {
        @Override
        public void onCreated(RestoEvent entity) {
            if(entity.getDepartment() == null) {
                DepartmentEntity department = getDefaultDepartment();
                if (department != null) {
                    entity.setDepartment(department);
                }
            }
        }

        @Override
        public void onUpdated(RestoEvent entity) {
            // Updates go through the same path, so an event whose department has been cleared is
            // filled in again.
            onCreated(entity);
        }
    }
}
