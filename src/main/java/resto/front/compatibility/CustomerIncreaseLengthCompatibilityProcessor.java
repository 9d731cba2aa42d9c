/*
 * Shortens over-long customer text so it fits the limits declared here. When the replication
 * source is a chain node, each address's additional info is cut to 250 characters and the four
 * counteragent fields to 255, and then the base class picks the replication action. Separately,
 * just before a customer is saved or updated, its comment is cut to 500 characters, whatever the
 * source.
 */
package resto.front.compatibility;

import org.jetbrains.annotations.NotNull;

import resto.front.address.Address;
import resto.front.customer.Customer;
import resto.front.customer.CustomerOrganizationDetailsInfo;
import resto.replication.ReplicationContext;
import resto.replication.processor.AbstractDataProcessor;
import resto.replication.processor.EntityReplicationAction;
import resto.utils.Util;

public class CustomerIncreaseLengthCompatibilityProcessor extends AbstractDataProcessor<Customer> {

    public static final int MAX_ADDITIONAL_INFO_LENGTH = 250;
    public static final int MAX_COUNTERAGENT_FIELDS_LENGTH = 255;

    public CustomerIncreaseLengthCompatibilityProcessor() {
        super(Customer.class);
    }

    @Override
    protected EntityReplicationAction processReplicatable(@NotNull Customer customer, ReplicationContext replicationContext) {
        // Only data coming from a chain node is trimmed; from any other source these fields pass
        // through at full length.
        if (replicationContext.getSourceTargetPair().getSource().isChainNode()) {
            for (Address address : customer.getAddresses()) {
                // A null value is skipped, and a value of exactly 250 characters is kept, because
                // only lengths above the limit are truncated.
                if ((address.getAdditionalInfo() != null) && address.getAdditionalInfo().length() > MAX_ADDITIONAL_INFO_LENGTH) {
                    address.setAdditionalInfo(Util.truncateString(address.getAdditionalInfo(), MAX_ADDITIONAL_INFO_LENGTH));
                }
            }

            if (customer.getCounteragentInfo() != null) {
                // Code, name, address and accounting reason code are each checked and cut on their
                // own; any of them that is null stays untouched.
                CustomerOrganizationDetailsInfo counteragentInfo = customer.getCounteragentInfo();
                if ((counteragentInfo.getCode() != null) && counteragentInfo.getCode().length() > MAX_COUNTERAGENT_FIELDS_LENGTH) {
                    counteragentInfo.setCode(Util.truncateString(counteragentInfo.getCode(), MAX_COUNTERAGENT_FIELDS_LENGTH));
                }
                if ((counteragentInfo.getName() != null) && counteragentInfo.getName().length() > MAX_COUNTERAGENT_FIELDS_LENGTH) {
                    counteragentInfo.setName(Util.truncateString(counteragentInfo.getName(), MAX_COUNTERAGENT_FIELDS_LENGTH));
                }
                if ((counteragentInfo.getAddress() != null) && counteragentInfo.getAddress().length() > MAX_COUNTERAGENT_FIELDS_LENGTH) {
                    counteragentInfo.setAddress(Util.truncateString(counteragentInfo.getAddress(), MAX_COUNTERAGENT_FIELDS_LENGTH));
                }
                if ((counteragentInfo.getAccountingReasonCode() != null) && counteragentInfo.getAccountingReasonCode().length() > MAX_COUNTERAGENT_FIELDS_LENGTH) {
                    counteragentInfo.setAccountingReasonCode(Util.truncateString(counteragentInfo.getAccountingReasonCode(), MAX_COUNTERAGENT_FIELDS_LENGTH));
                }
            }
        }
        // The trimming only mutates the customer in place; the returned action comes from the base
        // processor.
        return super.processReplicatable(customer, replicationContext);
    }

    @Override
    public void beforeEntitySavingOrUpdating(@NotNull Customer customer, ReplicationContext replicationContext) {
        // The base hook runs first, and the 500-character comment limit is then applied to
        // whatever comment the customer holds at that point.
        super.beforeEntitySavingOrUpdating(customer, replicationContext);

        if (customer.getComment() != null && customer.getComment().length() > 500) {
            customer.setComment(Util.truncateString(customer.getComment(), 500));
        }
    }

    @Override
    public String getChangeId() {
        return "CustomerIncreaseLengthCompatibilityProcessor";
    }
}
