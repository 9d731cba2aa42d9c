/*
 * Outside a Chain edition, before an incoming OLAP report preset is processed, marks as deleted
 * each other not-deleted local preset with the same report type, name and scope. The import then
 * replaces that preset instead of adding a duplicate beside it. Each deletion is logged as a
 * warning. On a Chain edition the preset goes straight to base processing.
 */
package resto.back.reports.olap.compatibility;

import com.google.common.base.Objects;

import java.util.List;

import org.jetbrains.annotations.NotNull;

import resto.back.reports.olap.engine.OlapReportSetting;
import resto.customization.EditionManager;
import resto.db.EntityManager;
import resto.db.Guid;
import resto.replication.ReplicationContext;
import resto.replication.processor.AbstractDataProcessor;
import resto.replication.processor.EntityReplicationAction;
import resto.utils.log4j.RestoLogger;

/**
 * При импорте пресетов отчётов, удаляет пресеты с таким же именем.
 */
public class OlapReportSettingDuplicatesCleanProcessor extends AbstractDataProcessor<OlapReportSetting> {

    private static final RestoLogger LOG = RestoLogger.getLogger();

    private final EntityManager entityManager;

    protected OlapReportSettingDuplicatesCleanProcessor(EntityManager entityManager) {
        super(OlapReportSetting.class);
        this.entityManager = entityManager;
    }

    @Override
    protected EntityReplicationAction processReplicatable(@NotNull OlapReportSetting reportSetting, ReplicationContext replicationContext) {
        // The decision depends on the current edition, not on the replication context.
        if(!EditionManager.getInstance().current().isChain()){
            List<OlapReportSetting> existingSettings =
                    entityManager.getAllNotDeletedCopy(OlapReportSetting.class);
            Guid settingsId = reportSetting.getId();
            String reportName = reportSetting.getName();
            for(OlapReportSetting existingSetting: existingSettings){
                // The id check keeps the incoming preset from deleting its own stored copy, which
                // has the same id.
                if(!existingSetting.getId().equals(settingsId)
                   && existingSetting.getReportType() == reportSetting.getReportType()
                   && Objects.equal(existingSetting.getName(), reportName)
                   && compareScope(reportSetting, existingSetting)) {
                    LOG.warn.format("Deleting preset with same name %s when importing %s", existingSetting, reportSetting);
                    // The preset is marked deleted rather than removed.
                    existingSetting.markDeleted();
                }
            }
        }

        return super.processReplicatable(reportSetting, replicationContext);
    }

    /**
     * Scope matches when both presets are shared, or when both are private and their owners have
     * equal ids. Example: shared and shared gives true, private owned by A and private owned by A
     * gives true, shared and private gives false, and a private preset with a null owner gives
     * false.
     */
    private static boolean compareScope(OlapReportSetting report1, OlapReportSetting report2) {
        return report1.isShared() == report2.isShared()
                && (report1.isShared() || report1.getOwner()!=null && report2.getOwner()!=null && report1.getOwner().getId().equals(report2.getOwner().getId()));
    }
}
