/*
 * Resolves clashes when a non-deleted QuickLabels is imported while other live labels exist for
 * the same department and section. On RMS import the incoming record wins, and the existing ones
 * are marked deleted and saved. On chain import the existing ones win, and the incoming record is
 * marked deleted but still replicated. Deleted incoming labels and all other contexts go to the
 * base processor.
 */
package resto.front.compatibility;

import com.google.common.collect.Iterators;
import com.google.common.collect.Lists;

import java.util.List;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;

import resto.core.RestoServiceLocator;
import resto.db.Entity;
import resto.front.setup.QuickLabels;
import resto.front.setup.dao.LoadedQuickLabelsDao;
import resto.replication.ReplicationContext;
import resto.replication.processor.AbstractDataProcessor;
import resto.replication.processor.EntityReplicationAction;
import resto.utils.log4j.RestoLogger;

public class QuickLabelsDuplicateFilter extends AbstractDataProcessor<QuickLabels> {
    private static final RestoLogger LOG = RestoLogger.getLogger();

    protected QuickLabelsDuplicateFilter() {
        super(QuickLabels.class);
    }

    @Override
    protected EntityReplicationAction processReplicatable(@NotNull QuickLabels quickLabels, ReplicationContext replicationContext) {
        // The DAO is fetched on every call, before the context is checked, and is used only in the
        // two import branches.
        LoadedQuickLabelsDao dao = RestoServiceLocator.get(LoadedQuickLabelsDao.class);

        if (isImportingOnRms(replicationContext) && !quickLabels.isDeleted()) {
            // Candidates are the non-deleted labels for the same department and section. The
            // incoming id is excluded so that re-importing the same record is not taken for a
            // duplicate.
            List<QuickLabels> quickLabelsList = dao.getQuickLabels(quickLabels.getDepartment(), quickLabels.getSection())
                    .stream()
                    .filter(ql -> !ql.isDeleted())
                    .filter(ql -> !ql.getId().equals(quickLabels.getId()))
                    .collect(Collectors.toList());

            if (quickLabelsList.isEmpty()) {
                return EntityReplicationAction.REPLICATE;
            }
            // Logs the ids of the records about to be deleted alongside the incoming id.
            LOG.warn.format("Deleting existing QuickLabels in favor of incoming. Existing: %s, incoming: %s",
                    Lists.newArrayList(Iterators.transform(quickLabelsList.iterator(), Entity::getId)),
                    quickLabels.getId());
            quickLabelsList.stream()
                    .forEach(ql -> {
                        // Each flag change sits between updating() and update(), so it is written
                        // for every existing record before the incoming one is replicated.
                        ql.updating();
                        ql.setDeleted(true);
                        ql.update();
                    });
            return EntityReplicationAction.REPLICATE;
        } else if (isImportingOnChain(replicationContext) && !quickLabels.isDeleted()) {
            // Same candidate query as the RMS branch. Only the side that gives way differs.
            List<QuickLabels> quickLabelsList = dao.getQuickLabels(quickLabels.getDepartment(), quickLabels.getSection())
                    .stream()
                    .filter(ql -> !ql.isDeleted())
                    .filter(ql -> !ql.getId().equals(quickLabels.getId()))
                    .collect(Collectors.toList());

            if (quickLabelsList.isEmpty()) {
                return EntityReplicationAction.REPLICATE;
            }

            LOG.warn.format("Deleting incoming QuickLabels in favor of existing. Incoming: %s, existing: %s",
                    quickLabels.getId(),
                    Lists.newArrayList(Iterators.transform(quickLabelsList.iterator(), Entity::getId)));

            // The incoming record is replicated as deleted rather than skipped, so its id still
            // arrives but stays inactive next to the existing labels.
            quickLabels.setDeleted(true);
            return EntityReplicationAction.REPLICATE;
        }
        // Deleted incoming labels and non-import contexts need no clash check.
        return super.processReplicatable(quickLabels, replicationContext);
    }
}
