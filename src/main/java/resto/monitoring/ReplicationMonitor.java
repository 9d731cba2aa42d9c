package resto.monitoring;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.hibernate.Criteria;
import org.jetbrains.annotations.Nullable;
import org.joda.time.DateTime;
import org.springframework.jmx.export.annotation.ManagedAttribute;
import org.springframework.jmx.export.annotation.ManagedResource;

import resto.db.EntityManager;
import resto.db.hibernate.CriteriaResult;
import resto.db.hibernate.HibernateSession;
import resto.db.hibernate.HibernateUtil;
import resto.db.hibernate.ProjectionBuilder;
import resto.db.hibernate.TypedProjection;
import resto.replication.ReplicationEvent;
import resto.replication.ServerInstance;
import resto.replication.ServerNode;
import resto.replication.dao.ReplicationDao;
import resto.utils.Exceptions;
import resto.utils.Pair;

/**
 * Класс предоставляет информацию о состоянии репликации.
 *
 *
 */
@ManagedResource
public class ReplicationMonitor {
    /**
     * Package-private fields set once in the constructor.
     */
    EntityManager em;
    ReplicationDao replicationDao;

    public ReplicationMonitor(EntityManager em, ReplicationDao replicationDao) {
        this.em = em;
        this.replicationDao = replicationDao;
    }

    /**
     * Возвращает мапу <направление репликации, дата последнего успешного сеанса репликации>.
     * @return мапу <направление репликации, дата последнего успешного сеанса репликации>
     */
    @ManagedAttribute
    public Map<String, Date> getLastSuccessReplications() {
        final Map<String, Date> result = new HashMap<>();

        // One grouped query: latest successful date per source/target pair, keyed as "source ->
        // target".
        HibernateSession.execReadonly(() -> {
            TypedProjection<Date> maxDate = ReplicationEvent.DATE.typedMax();
            TypedProjection<ServerNode> groupSourceNode = ReplicationEvent.SOURCE_NODE.typedGroupValue();
            TypedProjection<ServerNode> groupTargetNode = ReplicationEvent.TARGET_NODE.typedGroupValue();
            ProjectionBuilder projection = new ProjectionBuilder().append(maxDate).append(groupSourceNode)
                    .append(groupTargetNode);

            Criteria criteria = HibernateSession.get().createCriteria(ReplicationEvent.class);
            criteria.add(ReplicationEvent.IS_SUCCESS.isEqualTo(true));
            // Only the last month is considered, so a direction with no successful session in that
            // month is missing from the map, not shown with an old date.
            criteria.add(ReplicationEvent.DATE.greaterThan(new DateTime().minusMonths(1).toDate()));

            List<CriteriaResult> criteriaResultList = projection.buildAndList(criteria);
            for (CriteriaResult criteriaResult : criteriaResultList) {
                String key = String.format("%s -> %s", criteriaResult.get(groupSourceNode),
                        criteriaResult.get(groupTargetNode));
                result.put(key, criteriaResult.get(maxDate));
            }
        });

        return result;
    }

    /**
     * Возвращает дату последней успешной репликации из текущей кафешки в узел Rmshierarchy.
     * @return дату последней успешной репликации в Rmshierarchy или null, если узел не зарегистрирован
     */
    @Nullable
    @ManagedAttribute(description = "Last successful incoming replication time")
    public Date getLastOutgoingReplicationDate() {
        // Direction is defined relative to the chain node, so a chain server has no such pair and
        // the call is rejected.
        if (isChain()) {
            throw Exceptions.illegalState("Method is illegal for chain");
        }
        // The registration check runs in its own transaction before the query session opens.
        if (isRegistered()) {
            return HibernateSession.exec(() -> {
                Pair<ServerNode, ServerNode> nodes = getCurrentAndChainNodes();
                // Current node as source and chain node as target means outgoing from this server.
                return getLastReplicationDate(nodes.getFirst(), nodes.getSecond());
            });
        } else {
            return null;
        }
    }

    private Pair<ServerNode, ServerNode> getCurrentAndChainNodes() {
        ServerInstance serverInstance = replicationDao.getServerInstance();
        return Pair.create(serverInstance.getCurrentNode(), serverInstance.getChainNode());
    }

    /**
     * Возвращает дату последней успешной репликации из Rmshierarchy в текущий узел.
     * @return дату последней успешной репликации из Rmshierarchy или null, если узел не зарегистрирован
     */
    @Nullable
    @ManagedAttribute(description = "Last successful outgoing replication time")
    public Date getLastIncomingReplicationDate() {
        if (isChain()) {
            throw Exceptions.illegalState("Method is illegal for chain");
        }
        if (isRegistered()) {
            return HibernateSession.exec(() -> {
                Pair<ServerNode, ServerNode> nodes = getCurrentAndChainNodes();
                // Arguments swapped relative to the outgoing method: chain node is the source,
                // current node the target.
                return getLastReplicationDate(nodes.getSecond(), nodes.getFirst());
            });
        } else {
            return null;
        }
    }

    /**
     * Возвращает признак того что данный узел является Chain.
     * @return true, если узел является Chain
     */
    @ManagedAttribute(description = "Is node of Chain kind?")
    public boolean isChain() {
        return ServerInstance.isChain();
    }

    /**
     * Возвращает признак того что данный узел зарегистрирован в Rmshierarchy.
     * @return true, если узел является зарегистрирован в Rmshierarchy
     */
    @ManagedAttribute(description = "Was node registered in Chain?")
    public boolean isRegistered() {
        // Opens a read-only transaction because the registration flag is read from the database.
        return em.callTransacted(() -> {
            return replicationDao.getServerInstance().isRegistered(); // сходить в базу
        }, true);
    }

    private static Date getLastReplicationDate(ServerNode sourceNode, ServerNode targetNode) {
        Criteria criteria = HibernateSession.get().createCriteria(ReplicationEvent.class);
        criteria.add(ReplicationEvent.IS_SUCCESS.isEqualTo(true));
        criteria.add(ReplicationEvent.SOURCE_NODE.isEqualTo(sourceNode));
        criteria.add(ReplicationEvent.TARGET_NODE.isEqualTo(targetNode));
        criteria.setProjection(ReplicationEvent.DATE.max());
        // Returns null when no successful event exists for the pair.
        return (Date) HibernateUtil.getSingleResult(criteria, null);
    }
}
