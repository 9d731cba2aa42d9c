/*
 * Persistent singleton describing this deployment's replication identity: its own server node, an
 * optional chain node, a registration flag and, on the chain, the node linked to each RMS
 * department plus the last node each had before being unlinked. The setters of its own fields wrap
 * each change between updating() and update(). getCurrentNode swaps in a chain node whenever the
 * edition is chain, creating and saving one on first use, and several checks build on it or on the
 * static isChain edition test. The instance is fetched with getCurrent inside a transaction or
 * getCurrentUnsafe without one.
 */
package resto.replication;

import com.google.common.collect.Maps;

import java.util.Map;
import java.util.UUID;

import org.hibernate.validator.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.DisplayableException;
import resto.RestoProperties;
import resto.brand.out.BrandInfo;
import resto.chain.corporation.DepartmentEntity;
import resto.core.RestoServiceLocator;
import resto.customization.EditionManager;
import resto.db.DefaultNull;
import resto.db.EntityManager;
import resto.db.Guid;
import resto.db.OldName;
import resto.db.PersistedEntity;
import resto.db.RootCachedEntity;
import resto.db.Updatable;
import resto.db.loaders.PersistedEntityLoader;
import resto.localization.generated.RestoServerErrors;
import resto.replication.dao.ReplicationDao;
import resto.utils.Exceptions;
import resto.utils.collect.CollectionsUtil;

@RootCachedEntity(loader = PersistedEntityLoader.class)
public class ServerInstance extends PersistedEntity {
    /**
     * Флаг того, что этот узел зарегистрирован.
     */
    @OldName("regitered")
    @Updatable
    private boolean registered = false;

    /**
     * Created and saved by the id constructor; in the chain edition getCurrentNode returns the
     * chain node instead of this one.
     */
    @NotNull
    @org.jetbrains.annotations.NotNull
    private ServerNode currentNode;

    /**
     * Узел чейна.
     */
    @DefaultNull
    @Nullable
    private ServerNode chainNode;

    /**
     * Мапа replication-узлов для каждого РМС-а корпорации.
     */
    @NotNull
    @org.jetbrains.annotations.NotNull
    private Map<DepartmentEntity, ServerNode> departmentToNode = Maps.newHashMap();

    /**
     * Последние известные replication-узлы РМС-ов, отвязанные от своих департаментов.
     */
    @NotNull
    @org.jetbrains.annotations.NotNull
    private Map<DepartmentEntity, ServerNode> departmentToNodeLast = Maps.newHashMap();

    /**
     * Leaves currentNode null; getCurrentNode copes with a null currentNode only in the chain
     * edition, where it falls through to the chain node.
     */
    protected ServerInstance() { }

    public ServerInstance(Guid id) {
        super(id);
        currentNode = ServerNode.createCurrentNode();
        currentNode.save();
    }

    @org.jetbrains.annotations.NotNull
    public DepartmentEntity getRmsDepartment() {
        // Tested on the original node, not the chain substitute from getCurrentNode, because a
        // chain node cannot own a department.
        if (currentNode.isChainNode()) {
            throw new RmsHasNoDepartmentException("Chain cannot have department");
        }
        final DepartmentEntity rmsDepartment = currentNode.getRmsDepartment();

        if (rmsDepartment == null) {
            throw new RmsHasNoDepartmentException(
                    "This RMS node has no department. Probably RMS is not initialized");
        }
        return rmsDepartment;
    }

    public void setDepartment(DepartmentEntity department) {
        // Goes through getCurrentNode, so in the chain edition the node checked is the chain node
        // and the call ends in an illegal-state exception.
        final ServerNode node = getCurrentNode();

        if (node.isChainNode()) {
            throw Exceptions.illegalState("Chain node cannot be activated");
        }

        // Refused only for a registered node already bound to a different department; the same
        // department again, or any department for an unregistered node or one without a
        // department, passes.
        if (node.isRegistered() && node.getRmsDepartment() != null && !node.getRmsDepartment().equals(department)) {
            throw DisplayableException.error(
                    RestoServerErrors.Replication_this_node_is_already_registered_as_another_department,
                    BrandInfo.SERVER_INSTANCE, node.getRmsDepartment().getName());
        }

        node.setRmsDepartment(department);
    }

    /**
     * Возвращает текущий узел; в чейн-редакции — узел чейна, создавая его при необходимости.
     */
    public ServerNode getCurrentNode() {
        // The chain node is created and saved only once and stored through setChainNode, so later
        // calls reuse it.
        if (EditionManager.getInstance().current().isChain() && (currentNode == null || !currentNode.isChainNode())) {
            if (chainNode == null) {
                final ServerNode newChainNode = ServerNode.newChainNode();
                newChainNode.save();
                setChainNode(newChainNode);
            }
            return chainNode;
        }

        return currentNode;
    }

    /**
     * Возвращает исходный ServerNode этого узла без подмены на узел чейна.
     * НЕ путать с getCurrentNode().
     */
    public ServerNode getOriginalCurrentNode() {
        return currentNode;
    }

    @Nullable
    public ServerNode getChainNode() {
        // When the current node is a chain node it is returned without the registration check;
        // otherwise an unregistered RMS gets an illegal-state exception. Calling getCurrentNode
        // here may create the chain node.
        if (getCurrentNode().isChainNode()) {
            return getCurrentNode();
        }

        if (!registered) {
            throw Exceptions.illegalState("This RMS node is not registered");
        }

        return chainNode;
    }

    public void setChainNode(@Nullable ServerNode chainNode) {
        updating();
        this.chainNode = chainNode;
        update();
    }

    public void setCurrentNode(ServerNode currentNode) {
        updating();
        this.currentNode = currentNode;
        update();
    }

    @Deprecated
    @Nullable
    public RemoteServerSettings getServerSettings() {
        return RestoServiceLocator.get(ReplicationDao.class).getChainConnectionSettings().getRemoteServerSettings();
    }

    public boolean isRegistered() {
        return registered;
    }

    public void setRegistered(boolean registered) {
        updating();
        this.registered = registered;
        update();
    }

    /**
     * Задает связь РМС-узел; при null узле связь снимается, а прежний узел запоминается как последний.
     */
    public void setDepartmentNode(@org.jetbrains.annotations.NotNull DepartmentEntity departmentEntity,
                                  @Nullable ServerNode serverNode) {
        updating();
        // Linking also writes the department into the node. Example: link D to N, then call with
        // null; D leaves departmentToNode and N is kept in departmentToNodeLast. A second null
        // call for D finds nothing to remove and keeps N.
        if (serverNode != null) {
            serverNode.setRmsDepartment(departmentEntity);
            departmentToNode.put(departmentEntity, serverNode);
        } else {
            final ServerNode previous = departmentToNode.remove(departmentEntity);
            if (previous != null) {
                departmentToNodeLast.put(departmentEntity, previous);
            }
        }
        update();
    }

    @Nullable
    public ServerNode getDepartmentNode(DepartmentEntity departmentEntity) {
        return departmentToNode.get(departmentEntity);
    }

    // Если департамент потерял узел, возвращается последний известный узел.
    @Nullable
    public ServerNode getDepartmentNodeLast(DepartmentEntity departmentEntity) {
        // Re-linking a department does not clear its last-known entry, but the current link is
        // preferred while it exists.
        return CollectionsUtil.firstNotNull(departmentToNode.get(departmentEntity), departmentToNodeLast.get(departmentEntity));
    }

    /**
     * Строит и возвращает мапу installation id.
     * Ключами в этой мапе являются installationId'ы узлов РМС,
     * а значениями - GUID'ы департаментов, которым принадлежат эти узлы.
     * Не в чейне возвращается пустая мапа.
     *
     * @return Мапа installation id.
     */
    @org.jetbrains.annotations.NotNull
    public Map<String, UUID> buildInstallationIdRmsMap() {
        // Outside the chain edition departmentToNode is not read at all, so any entries in it
        // never appear in the result.
        if (!isChain()) {
            return Maps.newHashMap();
        }

        final Map<String, UUID> result = Maps.newHashMap();

        for (Map.Entry<DepartmentEntity, ServerNode> entry : departmentToNode.entrySet()) {
            final DepartmentEntity rms = entry.getKey();
            final ServerNode rmsNode = entry.getValue();

            // If two nodes format to the same installation id, the entry visited later wins, and
            // HashMap iteration order is unspecified.
            result.put(rmsNode.getInstallationId().format(), Guid.toUUID(rms.getId()));
        }

        return result;
    }

    /**
     * @return true если текущая редакция — чейн.
     */
    public static boolean isChain() {
        return EditionManager.getInstance().current().isChain();
    }

    /**
     * Возвращает экземпляр ServerInstance текущего развертывания.
     * ВНИМАНИЕ: Этот метод ВСЕГДА заходит в транзакцию.
     */
    public static ServerInstance getCurrent() {
        EntityManager em = RestoServiceLocator.get(EntityManager.class);

        return em.callTransacted(() -> em.getSingleton(ServerInstance.class));
    }

    /**
     * Возвращает экземпляр ServerInstance текущего развертывания без открытия транзакции.
     */
    public static ServerInstance getCurrentUnsafe() {
        EntityManager em = RestoServiceLocator.get(EntityManager.class);

        return em.getSingleton(ServerInstance.class);
    }

    public boolean isWellFormed() {
        // getChainNode is reached only once isRegistered is true, so its not-registered exception
        // cannot be thrown from here.
        return isChain() || !RestoServiceLocator.get(RestoProperties.class).isTemporaryEnableReplication() ||
                (isRegistered() && getChainNode() != null);
    }

    public boolean isReplicatingRMS() {
        // Reads the chainNode field directly, so unlike getChainNode it neither throws for an
        // unregistered node nor creates a chain node.
        return !isChain() && chainNode != null;
    }

    public boolean isStandaloneRms() {
        // A registered RMS without a chain node counts as neither standalone nor replicating.
        return !isChain() && chainNode == null && !registered;
    }
}
