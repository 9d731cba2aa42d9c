/*
 * Holds one replication server node, either a chain node or an RMS node tied to at most one
 * department, with its installation id, host, version and model change set. The two kinds exclude
 * each other: setting a non-null department clears the chain flag, and setChain(true) clears the
 * department first. Every setter except setInstallationId calls updating() before the change and
 * update() after it. The node converts to a ServerNodeInfo and back, with the installation id kept
 * there as a string; parseOldInstallationId turns that string into a Guid again.
 */
package resto.replication;

import com.google.common.base.Function;

import java.util.Objects;
import java.util.SortedSet;

import org.hibernate.annotations.Type;
import org.hibernate.validator.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.RestoException;
import resto.chain.corporation.DepartmentEntity;
import resto.customization.EditionManager;
import resto.db.ByValue;
import resto.db.DataClass;
import resto.db.Guid;
import resto.db.PersistedEntity;
import resto.db.RootCachedEntity;
import resto.db.loaders.PersistedEntityLoader;
import resto.utils.log4j.RestoLogger;

@DataClass
@RootCachedEntity(loader = PersistedEntityLoader.class)
public class ServerNode extends PersistedEntity{
    private static final RestoLogger LOG = RestoLogger.getLogger();

    /**
     * Maps a node to its department without the IllegalStateException that getRmsDepartment throws
     * for chain nodes: chain nodes give null, RMS nodes give their department or null if none is
     * set.
     */
    public static final Function<ServerNode, DepartmentEntity> FUNCTION_RMS_DEPARTMENT = new Function<ServerNode, DepartmentEntity>() {
        @Nullable
        @Override
        public DepartmentEntity apply(final ServerNode node) {
            return node.isChainNode() ? null : node.getRmsDepartment();
        }
    };

    // RMS
    @Nullable
    private DepartmentEntity rmsDepartment = null;

    /**
     * Stays Guid.EMPTY until set; parseOldInstallationId also yields Guid.EMPTY for an empty
     * string.
     */
    @Type(type = "resto.db.hibernate.type.GuidType")
    @NotNull
    private Guid installationId = Guid.EMPTY;

    // CMS
    private boolean chain;

    @Nullable
    private String host;
    @Nullable
    private String version;
    @Nullable
    private SortedSet<String> modelChangeSet;

    protected ServerNode(){}

    public ServerNode(final Guid id) {
        super(id);
    }

    /**
     * Takes the id from the info object first, so the copied node keeps the same identity, then
     * copies the remaining fields.
     */
    public ServerNode(final ServerNodeInfo serverNodeInfo){
        this(serverNodeInfo.getId());
        copyFields(serverNodeInfo);
    }

    /**
     * Copies the creation date, the local id and the installation id; the id arrives as a string
     * and goes through parseOldInstallationId, so a non-UUID string becomes a name-based Guid.
     */
    public void copyFields(final @org.jetbrains.annotations.NotNull ServerNodeInfo serverNodeInfo) {
        setCreated(serverNodeInfo.getCreated());
        setLocalId(serverNodeInfo.getLocalId());
        setInstallationId(parseOldInstallationId(serverNodeInfo.getInstallationId()));
    }

    public @org.jetbrains.annotations.NotNull ByValue<ServerNodeInfo> toByValueInfo() {
        return ByValue.wrap(new ServerNodeInfo(this));
    }

    public Guid getGuid() {
        return getId();
    }

    public @Nullable DepartmentEntity getSingleDepartmentOrNull() {
        return isChainNode() ? null : getRmsDepartment();
    }

    /**
     * A chain node counts as registered; an RMS node counts only once a department is assigned, so
     * a fresh newRMSNode(null) is not registered.
     */
    public boolean isRegistered(){
        return chain || (rmsDepartment != null);
    }

    /**
     * Throws RmsHasNoDepartmentException when no department is set; for a chain node the
     * IllegalStateException from getRmsDepartment comes first.
     */
    public @org.jetbrains.annotations.NotNull DepartmentEntity getRmsDepartmentStrict() {
        final DepartmentEntity result = getRmsDepartment();
        if (result == null)
            throw new RmsHasNoDepartmentException("This RMS node has no department. Probably RMS is not initialized");
        return result;
    }

    /**
     * Throws for chain nodes, so callers that may hold either kind should use
     * getSingleDepartmentOrNull or check isChainNode first.
     */
    public @Nullable DepartmentEntity getRmsDepartment() {
        if(chain)
            throw new IllegalStateException("Department is not available for chain node");

        return rmsDepartment;
    }

    public void setRmsDepartment(final @Nullable DepartmentEntity rmsDepartment) {
        updating();
        this.rmsDepartment = rmsDepartment;
        // Only a non-null department forces the RMS kind; passing null leaves the chain flag as it
        // was.
        if(rmsDepartment != null)
            chain = false;
        update();
    }

    public void setChain(final boolean chain) {
        // Clears the department through setRmsDepartment, which runs its own updating/update cycle
        // before this method's cycle; setChain(false) leaves any department in place.
        if (chain)
            setRmsDepartment(null);
        updating();
        this.chain = chain;
        update();
    }

    /**
     * Парсит старое значение installationId в Guid. Если строка не является UUID, Guid строится по имени
     * @param installationIdString прежнее значение installationId
     * @return installationId как Guid
     */
    public static @org.jetbrains.annotations.NotNull Guid parseOldInstallationId(final @org.jetbrains.annotations.NotNull String installationIdString) {
        // An empty string maps to Guid.EMPTY, so a ServerNodeInfo with the default installationId
        // of "" yields an empty Guid.
        if (installationIdString.isEmpty()) {
            return Guid.EMPTY;
        }
        else {
            try {
                return Guid.parseUUID(installationIdString);
            } catch (RestoException e) {
                // Any string that is not a UUID, for example a plain host name, is turned into a
                // Guid by name instead of failing, and the mapping is logged at debug level.
                final Guid installationIdGuid = Guid.named(installationIdString);
                LOG.debug.format("Mapping old installationId to Guid: '%s' -> '%s'", installationIdString, installationIdGuid);
                return installationIdGuid;
            }
        }
    }

    public Guid getInstallationId() {
        return installationId;
    }

    public void setInstallationId(final Guid installationId) {
        // Unlike the other setters, this skips the updating/update cycle when the value is
        // unchanged.
        if (!Objects.equals(this.installationId, installationId)) {
            updating();
            this.installationId = installationId;
            update();
        }
    }

    public boolean containsDepartment(final DepartmentEntity department) {
        // A chain node contains every department. For an RMS node, Objects.equals makes a node
        // without a department return true for a null argument.
        return isChainNode() || Objects.equals(getRmsDepartment(), department);
    }

    public boolean isChainNode(){
        return chain;
    }

    public static ServerNode newRMSNode(final @Nullable DepartmentEntity rmsDepartment){
        // Each factory call creates a new Guid, so repeated calls produce distinct nodes.
        final ServerNode node = new ServerNode(Guid.next());
        node.setRmsDepartment(rmsDepartment);
        return node;
    }

    public static ServerNode newChainNode(){
        ServerNode node = new ServerNode(Guid.next());
        node.setChain(true);
        return node;
    }

    static ServerNode createCurrentNode(){
        // The edition decides the kind; an RMS node starts without a department and stays
        // unregistered until one is set.
        return EditionManager.getInstance().current().isChain() ? newChainNode() : newRMSNode(null);
    }

    public @Nullable String getHost() {
        return host;
    }

    public void setHost(final @Nullable String host) {
        updating();
        this.host = host;
        update();
    }

    public @Nullable String getVersion() {
        return version;
    }

    public void setVersion(final @Nullable String version) {
        updating();
        this.version = version;
        update();
    }

    public @Nullable SortedSet<String> getModelChangeSet() {
        return modelChangeSet;
    }

    public void setModelChangeSet(final @Nullable SortedSet<String> modelChangeSet) {
        updating();
        this.modelChangeSet = modelChangeSet;
        update();
    }

    /**
     * Reads the fields directly instead of calling getRmsDepartment, so printing a chain node
     * cannot throw; an RMS node without a department prints as "Unknown RMS".
     */
    @Override
    protected String toStringOverride() {
        // custom toString, так как нужно вывести имя ресторана
        return String.format("%s '%s'", super.toStringOverride(), chain ? "chain" : rmsDepartment != null ? rmsDepartment.getName() : "Unknown RMS");
    }
}
