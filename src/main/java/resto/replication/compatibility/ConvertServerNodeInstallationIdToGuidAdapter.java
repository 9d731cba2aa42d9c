/*
 * Model change adapter for ServerNode records that turns the installationId property into a GUID
 * value. upgrade hands the node to the v7_4 upgrade script's updateServerNode. downgrade leaves
 * the node alone and reports no change. Both directions declare the same single class.
 */
package resto.replication.compatibility;

import java.util.Collections;
import java.util.Set;

import org.jetbrains.annotations.NotNull;

import resto.RestoException;
import resto.db.Guid;
import resto.db.upgrade.XMLValue;
import resto.db.upgrade.script.v7_4.ConvertServerNodeInstallationIdToGuidUpgrade;
import resto.replication.conversion.ModelChangeAdapter;
import resto.utils.log4j.RestoLogger;

public class ConvertServerNodeInstallationIdToGuidAdapter implements ModelChangeAdapter
{
    private static final RestoLogger LOG = RestoLogger.getLogger();

    private static final Set<String> CLASSES = Collections.singleton("ServerNode");

    @Override
    public boolean upgrade(@NotNull XMLValue serverNode) {
        return ConvertServerNodeInstallationIdToGuidUpgrade.updateServerNode(serverNode);
    }

    @Override
    public @NotNull Set<String> getUpgradeableClasses() {
        return CLASSES;
    }

    public static boolean updateServerNode(@NotNull XMLValue serverNode)
    {
        // A null installationId is left as it is and counts as no change.
        if (serverNode.isPropertyNull("installationId")) return false;

        var installationIdProperty = serverNode.getProperty("installationId");
        String installationIdString = installationIdProperty.getText();

        Guid installationIdGuid;
        boolean changed;

        if (installationIdString.isEmpty()) {
            installationIdGuid = Guid.EMPTY;
            changed = true;
        } else {
            try {
                installationIdGuid = Guid.parseUUID(installationIdString);
                // A parseable UUID is rewritten only when formatting the parsed value does not
                // give back exactly the stored text, so already normalized values report no
                // change.
                changed = !installationIdGuid.format().equals(installationIdString);
            } catch (RestoException e) {
                // Text that is not a UUID is kept recognizable by deriving a named GUID from it
                // rather than failing.
                installationIdGuid = Guid.named(installationIdString);
                changed = true;
            }
        }

        if (changed) {
            installationIdProperty.setGuidValue(installationIdGuid);
        }
        return changed;
    }

    @Override
    public boolean downgrade(@NotNull XMLValue replicationConfig) {
        return false;
    }

    @Override
    public @NotNull Set<String> getDowngradeableClasses() {
        return CLASSES;
    }

    @Override
    public @NotNull String getChangeId() {
        return "ConvertServerNodeInstallationIdToGuidAdapter";
    }
}
