/*
 * Marks assembly charts that arrive by import into the chain with compatibility version V_5_0 when
 * no stored copy exists yet. Every chart is returned for replication.
 */
package resto.front.processing.compatibility;

import org.jetbrains.annotations.NotNull;

import resto.back.store.AssemblyChart;
import resto.back.store.AssemblyChartVersionCompatibility;
import resto.db.EntityManager;
import resto.replication.ReplicationContext;
import resto.replication.processor.AbstractDataProcessor;
import resto.replication.processor.EntityReplicationAction;

public class AssemblyChartVersionCompatibilityProcessor extends AbstractDataProcessor<AssemblyChart> {

    /**
     * Set by the constructor and used only to look up the incoming chart by id.
     */
    private EntityManager em;

    protected AssemblyChartVersionCompatibilityProcessor(EntityManager em) {
        super(AssemblyChart.class);
        this.em = em;
    }

    @Override
    protected EntityReplicationAction processReplicatable(@NotNull AssemblyChart fromRms, ReplicationContext replicationContext) {
        // Если на нашей стороне сохранения еще нет, значит создаем с версией V_5_0. У существующих версия не меняется
        AssemblyChart existing = em.get(AssemblyChart.class, fromRms.getId());
        if (isImportingOnChain(replicationContext) && existing == null) {
            fromRms.setVersionCompatibility(AssemblyChartVersionCompatibility.V_5_0);
        }

        return EntityReplicationAction.REPLICATE;
    }

    @Override
    public String getChangeId() {
        return AssemblyChartVersionCompatibilityProcessor.class.getSimpleName();
    }
}
