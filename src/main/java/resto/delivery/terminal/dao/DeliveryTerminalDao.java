/*
 * Data access for delivery terminals and their exchange states, run against the current Hibernate
 * session through criteria queries and lookups by id or revision. "Active" means not deleted and
 * registered, and the department-scoped variants add a department filter. Writes go through
 * saveOrUpdate, merge or save, and saving an exchange state first detaches its terminal from the
 * session.
 */
package resto.delivery.terminal.dao;

import com.google.common.collect.Lists;

import java.util.Collection;
import java.util.List;

import org.hibernate.criterion.Criterion;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.core.RestoServiceLocator;
import resto.db.EntityManager;
import resto.db.Guid;
import resto.db.hibernate.HibernateSession;
import resto.db.hibernate.HibernateUtil;
import resto.db.hibernate.TypedCriteria;
import resto.delivery.terminal.DeliveryTerminal;
import resto.delivery.terminal.DeliveryTerminalExchangeState;
import resto.devices.Terminal;
import resto.rpc.UsesDB;

public class DeliveryTerminalDao {

	@UsesDB(requiresSync = false, write = true)
	public void saveOrUpdate(@NotNull DeliveryTerminal terminal) {
		HibernateSession.get().saveOrUpdate(terminal);
	}

	@UsesDB(write = true)
	public void merge(@NotNull DeliveryTerminal terminal) {
		// Merge copies the terminal's state onto the session's persistent instance; the returned
		// managed copy is not kept, so an argument that was not already persistent stays detached.
		HibernateSession.get().merge(terminal);
	}

	@NotNull
	@UsesDB(requiresSync = false)
	public Collection<DeliveryTerminal> getAllDeliveryTerminals(int revision) {
		return HibernateUtil.getAllByRevision(DeliveryTerminal.class, revision);
	}

	@NotNull
	@UsesDB(requiresSync = false)
	public Collection<DeliveryTerminal> getActiveDeliveryTerminals(@NotNull Guid departmentEntityId) {
		return TypedCriteria.forClass(DeliveryTerminal.class)
				.add(DeliveryTerminal.DELETED.isEqualTo(false))
				.add(DeliveryTerminal.REGISTERED.isEqualTo(true))
				.add(DeliveryTerminal.DEPARTMENT_ENTITY_ID.isEqualTo(departmentEntityId))
				.list();
	}

	@NotNull
	@UsesDB(requiresSync = false)
	public Collection<DeliveryTerminal> getActiveDeliveryTerminals() {
		return TypedCriteria.forClass(DeliveryTerminal.class)
				.add(DeliveryTerminal.DELETED.isEqualTo(false))
				.add(DeliveryTerminal.REGISTERED.isEqualTo(true))
				.list();
	}

	@NotNull
	@UsesDB(requiresSync = false)
	public DeliveryTerminal getSingleActiveDeliveryTerminal() {
		return TypedCriteria.forClass(DeliveryTerminal.class)
				.add(DeliveryTerminal.DELETED.isEqualTo(false))
				.add(DeliveryTerminal.REGISTERED.isEqualTo(true))
				.uniqueResultStrict();
	}

	@Nullable
	@UsesDB(requiresSync = false)
	public DeliveryTerminal tryGetByTerminal(@NotNull Terminal terminal) {
		// There is no deleted or registered filter here, so a deleted delivery terminal bound to
		// this terminal is still found.
		return TypedCriteria.forClass(DeliveryTerminal.class)
				.add(DeliveryTerminal.TERMINAL.isEqualTo(terminal))
				.uniqueResult();
	}

	@NotNull
	@UsesDB(requiresSync = false)
	public DeliveryTerminal getDeliveryTerminalById(@NotNull Guid terminalId) {
		// Strict counterpart of tryGetDeliveryTerminalById below; this one is annotated NotNull,
		// while the other may return null.
		return HibernateUtil.fetchByIdStrict(DeliveryTerminal.class, terminalId);
	}

	@Nullable
	@UsesDB(requiresSync = false)
	public DeliveryTerminal tryGetDeliveryTerminalById(@NotNull Guid terminalId) {
		return HibernateUtil.getById(DeliveryTerminal.class, terminalId);
	}

	@Nullable
	@UsesDB(requiresSync = false)
	public DeliveryTerminal getUnique(@NotNull Criterion... criteria){
		// An empty criteria array adds no restriction, so the query runs over every delivery
		// terminal.
		return TypedCriteria.forClass(DeliveryTerminal.class)
				.addAll(criteria)
				.uniqueResult();
	}

	@Nullable
	@UsesDB(requiresSync = false)
	public DeliveryTerminalExchangeState getDeliveryTerminalExchangeState(@NotNull DeliveryTerminal deliveryTerminal) {
		return TypedCriteria.forClass(DeliveryTerminalExchangeState.class)
				.add(DeliveryTerminalExchangeState.DELIVERY_TERMINAL_ID.isEqualTo(deliveryTerminal.getId()))
				.uniqueResult();
	}

	@NotNull
	@UsesDB(requiresSync = false)
	public Collection<DeliveryTerminalExchangeState> getDeliveryTerminalExchangeStates(int revision) {
		return HibernateUtil.getAllByRevision(DeliveryTerminalExchangeState.class, revision);
	}

	@UsesDB(requiresSync = false, write = true)
	public void saveDeliveryTerminalExchangeState(@NotNull DeliveryTerminalExchangeState deliveryTerminalExchangeState) {
		// Eviction makes the session stop tracking the terminal instance, so pending changes to it
		// are not flushed along with the new exchange state.
		HibernateSession.get().evict(deliveryTerminalExchangeState.getDeliveryTerminal());
		HibernateSession.get().save(deliveryTerminalExchangeState);
	}

	@NotNull
	public Collection<DeliveryTerminal> getNotDeletedDeliveryTerminals(@NotNull Guid departmentId) {
		EntityManager em = RestoServiceLocator.get(EntityManager.class);
		// Inside a transaction the terminals come from the entity manager and are filtered in
		// Java; outside one, the same filter runs as a database query.
		if (em.isInsideTransaction()) {
			Collection<DeliveryTerminal> result = Lists.newArrayList();
			for (DeliveryTerminal deliveryTerminal : em.getAll(DeliveryTerminal.class)) {
				// Unlike the active queries, registration is not checked; a terminal with a null
				// department id fails the equals test and is skipped.
				if (!deliveryTerminal.isDeleted()
						&& departmentId.equals(deliveryTerminal.getDepartmentEntityId())) {
					result.add(deliveryTerminal);
				}
			}
			return result;

		} else {
			return TypedCriteria.forClass(DeliveryTerminal.class)
					.add(DeliveryTerminal.DELETED.isEqualTo(false))
					.add(DeliveryTerminal.DEPARTMENT_ENTITY_ID.isEqualTo(departmentId))
					.list();
		}
	}
}
