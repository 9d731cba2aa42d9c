package resto.front.compatibility;

import org.jetbrains.annotations.NotNull;

import resto.RestoException;
import resto.core.RestoServiceLocator;
import resto.db.EntityManager;
import resto.front.customer.Customer;
import resto.front.customer.PersonalDataStatus;
import resto.replication.ReplicationContext;
import resto.replication.processor.AbstractDataProcessor;
import resto.replication.processor.EntityReplicationAction;

/**
 * Процессор для совместимости полей personalDataStatus и personalDataConsent.
 *
 * Новый кастомер принимается без согласия и со статусом PROVIDED; для существующего
 * согласие берётся из хранилища, а статус ANONYMIZED переводится в PROVIDED.
 * Кастомеры со статусом NONE в хранилище не реплицируются.
 */
public class CustomerPersonalDataConsentStatusCompatibilityProcessor extends AbstractDataProcessor<Customer> {

    public CustomerPersonalDataConsentStatusCompatibilityProcessor() {
        super(Customer.class);
    }

    @Override
    public EntityReplicationAction processReplicatable(@NotNull Customer incomingCustomer, ReplicationContext ctx) {
        EntityManager em = RestoServiceLocator.get(EntityManager.class);

        // A null result means the customer is not yet stored. That decides both the consent value
        // and the status below.
        Customer originalCustomer = em.get(Customer.class, incomingCustomer.getId());
        if (originalCustomer == null) {
            // Кастомера ещё нет в хранилище: согласие сбрасываем, статус ставим PROVIDED.
            incomingCustomer.setPersonalDataConsent(null);
            incomingCustomer.setPersonalDataStatus(PersonalDataStatus.PROVIDED);
        }
        else {
            // Согласие берём из хранилища.
            incomingCustomer.setPersonalDataConsent(originalCustomer.getPersonalDataConsent());
            // Stored PROVIDED and ANONYMIZED both become PROVIDED on the incoming copy. A stored
            // NONE drops the record. Any other status fails with an exception.
            switch(originalCustomer.getPersonalDataStatus()) {
                case PROVIDED:
                case ANONYMIZED:
                    incomingCustomer.setPersonalDataStatus(PersonalDataStatus.PROVIDED);
                    break;
                case NONE:
                    // запись пропускаем
                    return EntityReplicationAction.NOT_REPLICATE;
                default:
                    throw RestoException.format("Not implemented: %s", originalCustomer.getPersonalDataConsent());
            }
        }
        return EntityReplicationAction.REPLICATE;
    }

    /**
     * Returns true for every class, so stored customers are preloaded and the lookup can find
     * them.
     */
    @Override
    public boolean isPreloadRequired(Class replicatedClass) {
        return true;
    }

    @Override
    public String getChangeId() {
        return "CustomerPersonalDataConsentStatusCompatibilityProcessor";
    }
}
