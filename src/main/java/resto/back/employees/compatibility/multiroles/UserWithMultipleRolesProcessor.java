/*
 * Runs only when importing on Chain and checks each incoming User against the locally stored User
 * with the same id. An incoming non-employee copy of a stored employee with more than one role is
 * not replicated, so the import does not overwrite that user. Any other user that is already
 * stored keeps its stored advance, and then the base processing decides the result.
 */
package resto.back.employees.compatibility.multiroles;

import org.jetbrains.annotations.NotNull;

import resto.RestoException;
import resto.db.EntityManager;
import resto.front.User;
import resto.replication.ReplicationContext;
import resto.replication.processor.AbstractDataProcessor;
import resto.replication.processor.EntityReplicationAction;

public class UserWithMultipleRolesProcessor extends AbstractDataProcessor<User> {
	
	private final EntityManager entityManager;

	public UserWithMultipleRolesProcessor(@NotNull EntityManager entityManager) {
		super(User.class);
		this.entityManager = entityManager;
	}

	@Override
	public String getChangeId() {
		return "UserWithMultipleRolesProcessor";
	}

	@Override
	protected EntityReplicationAction processReplicatable(@NotNull User entity, ReplicationContext replicationContext) {
		// Calling this processor in any other replication context is treated as a usage error, so
		// it throws instead of returning an action.
		if (!isImportingOnChain(replicationContext))
			throw RestoException.format("This processor is supposed to run only when importing on Chain.");

		User originalEntity = entityManager.get(User.class, entity.getId());
		// A user with no stored copy skips both checks and keeps whatever advance it arrived with.
		if (originalEntity != null) {
			// Don't replicate back to Chain users with multiple roles if the imported User isn't an employee
			if (originalEntity.isEmployee() && originalEntity.getRoles().size() > 1 && !entity.isEmployee())
				return EntityReplicationAction.NOT_REPLICATE;
			// Don't reset advance
			entity.setAdvance(originalEntity.getAdvance());
		}

		return super.processReplicatable(entity, replicationContext);
	}
}
