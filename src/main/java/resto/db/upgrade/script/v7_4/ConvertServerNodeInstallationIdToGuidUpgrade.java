package resto.db.upgrade.script.v7_4;

import org.jetbrains.annotations.NotNull;

import resto.db.upgrade.XMLValue;
import resto.replication.compatibility.ConvertServerNodeInstallationIdToGuidAdapter;

/**
 * Перевод ServerNode.installationId из текста в Guid (7.4).
 */
public final class ConvertServerNodeInstallationIdToGuidUpgrade {

    private ConvertServerNodeInstallationIdToGuidUpgrade() {
    }

    /** Приводит installationId узла к Guid; возвращает, изменился ли XML. */
    public static boolean updateServerNode(@NotNull XMLValue serverNode) {
        // Delegates to the replication adapter, so upgrade and replication apply the same
        // conversion.
        return ConvertServerNodeInstallationIdToGuidAdapter.updateServerNode(serverNode);
    }
}
