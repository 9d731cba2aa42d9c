/*
 * Carries a reduced copy of a ServerNode: its id, local id, creation date and installation id as a
 * formatted string. It is filled from a ServerNode by the ServerNodeInfo(ServerNode) constructor,
 * and ServerNode(ServerNodeInfo) or ServerNode.copyFields rebuilds a node from it. Department,
 * chain flag, host and version are not carried.
 */
package resto.replication;

import java.util.Date;

import org.jetbrains.annotations.NotNull;

import resto.db.CachedEntity;
import resto.db.DataClass;
import resto.db.Guid;

@DataClass
public class ServerNodeInfo extends CachedEntity {

    private int localId;

    /**
     * Дата и время создания записи
     */
    private Date created;

    @NotNull
    private String installationId = "";

    protected ServerNodeInfo(){}

    public ServerNodeInfo(final Guid id) {
        super(id);
    }

    public ServerNodeInfo(final ServerNode serverNode){
        this(serverNode.getId());
        copyFields(serverNode);
    }

    public void copyFields(final @NotNull ServerNode serverNode) {
        setCreated(serverNode.getCreated());
        setLocalId(serverNode.getLocalId());
        // Stores the Guid as text; reading it back parses it with
        // ServerNode.parseOldInstallationId.
        setInstallationId(serverNode.getInstallationId().format());
    }

    /**
     * Always reports zero items.
     */
    public int getItemsCount() {
        return 0;
    }

    public int getLocalId() {
        return localId;
    }

    public void setLocalId(final int localId) {
        this.localId = localId;
    }

    public Date getCreated() {
        return created;
    }

    public void setCreated(final Date created) {
        this.created = created;
    }

    public @NotNull String getInstallationId() {
        return installationId;
    }

    public void setInstallationId(final @NotNull String installationId) {
        this.installationId = installationId;
    }

    @Override
    protected String toStringOverride() {
        // Always labels itself "Unknown RMS", because no department is held here.
        return String.format("%s '%s'", super.toStringOverride(), "Unknown RMS");
    }
}
