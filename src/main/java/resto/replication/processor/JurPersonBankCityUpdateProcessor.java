/*
 * Runs only on chain import.
 */
package resto.replication.processor;

import org.jetbrains.annotations.NotNull;

import resto.chain.corporation.JurPerson;
import resto.core.RestoServiceLocator;
import resto.db.EntityManager;
import resto.replication.ReplicationContext;

/**
 * При импорте на цепочку устанавливает значение JurPerson#bankCity на входящей сущности из сохранённой сущности,
 * если во входящей оно не задано
 */
public class JurPersonBankCityUpdateProcessor extends AbstractDataProcessor<JurPerson> {

    /**
     * Returned by getChangeId as this processor's change identifier.
     */
    public static final String CHANGESET_ID = "JurPersonBankCityUpdateProcessor";

    public JurPersonBankCityUpdateProcessor() {
        super(JurPerson.class);
    }

    @Override
    protected EntityReplicationAction processReplicatable(@NotNull JurPerson inputJurPerson, ReplicationContext replicationContext) {
        if (isImportingOnChain(replicationContext)) {
            EntityManager em = RestoServiceLocator.get(EntityManager.class);
            // The stored copy is found by the incoming entity's id.
            JurPerson nativeJurPerson = em.get(JurPerson.class, inputJurPerson.getId());
            // Nothing changes when there is no stored copy or when the incoming bank city is
            // already set, so a value sent from the source always wins.
            if (nativeJurPerson != null && inputJurPerson.getBankCity() == null) {
                inputJurPerson.setBankCity(nativeJurPerson.getBankCity());
            }
        }
        // The replication action itself is left to the base processor.
        return super.processReplicatable(inputJurPerson, replicationContext);
    }

    @Override
    public String getChangeId() {
        return CHANGESET_ID;
    }
}
