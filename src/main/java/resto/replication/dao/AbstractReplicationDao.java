/*
 * Gives replication code one place to read singletons, server nodes and replication state through
 * a shared EntityManager and to build replication events; subclasses supply only the lookup of
 * forced replication classes. Node lookups run inside callTransacted and deep-initialize the
 * result before returning it. State objects are read first and created in a transaction only when
 * none exists.
 */
package resto.replication.dao;

import com.google.common.base.Predicates;
import com.google.common.collect.Collections2;

import java.util.Collection;
import java.util.Date;

import org.jetbrains.annotations.NotNull;

import resto.chain.corporation.DepartmentEntity;
import resto.chain.monitoring.SynchroEntity;
import resto.core.EntityUtil;
import resto.db.EntityManager;
import resto.db.Guid;
import resto.db.Transactional;
import resto.replication.ChainConnectionSettings;
import resto.replication.ReplicationConfig;
import resto.replication.ReplicationEvent;
import resto.replication.ReplicationResult;
import resto.replication.ReplicationState;
import resto.replication.ReplicationStateSettings;
import resto.replication.ServerInstance;
import resto.replication.ServerNode;
import resto.replication.SourceTargetPair;
import resto.replication.UocReplicationState;

public abstract class AbstractReplicationDao implements ReplicationDao {
	
	/**
	 * Shared by every lookup here; subclasses pass either a database-backed manager or an
	 * in-memory one.
	 */
	protected final EntityManager em;
	
	protected AbstractReplicationDao(EntityManager em) {
		this.em = em;
	}

	@Override
	@Transactional
	@NotNull
	public ServerInstance getServerInstance() {
		return em.getSingleton(ServerInstance.class);
	}

	@Override
	@Transactional
	@NotNull
	public ChainConnectionSettings getChainConnectionSettings() {
		return em.getSingleton(ChainConnectionSettings.class);
	}

	@Transactional
	@NotNull
	public UocReplicationState getUocReplicationState() {
		return em.getSingleton(UocReplicationState.class);
	}

	@NotNull
	public DepartmentEntity getRmsDepartment() {
		// The department graph is deep-initialized inside callTransacted, so it is fully loaded
		// before the transaction closes.
		return em.callTransacted(
				() -> EntityUtil.deepEnsureInitialized(getServerInstance().getRmsDepartment())
		);
	}

	@Override
	@NotNull
	public ServerNode getCurrentNode() {
		return em.callTransacted(
				() -> EntityUtil.deepEnsureInitialized(getServerInstance().getCurrentNode())
		);
	}

	@NotNull
	public ServerNode getDepartmentNode() {
		return em.callTransacted(
				() -> EntityUtil.deepEnsureInitialized(getServerInstance().getCurrentNode())
		);
	}

	public Collection<ServerNode> getDepartmentNodes(final DepartmentEntity department) {
		// Keeps the nodes from a copy of all non-deleted nodes whose rms department equals the
		// given one. Collections2.filter returns a filtered view, so the predicate runs each time
		// the result is iterated. A null department matches nodes without one, because
		// Predicates.equalTo(null) tests for null.
		return em.callTransacted(
				() -> Collections2.filter(
						em.getAllNotDeletedCopy(ServerNode.class),
						Predicates.compose(Predicates.equalTo(department), ServerNode.FUNCTION_RMS_DEPARTMENT)
				)
		);
	}

	@Override
	@NotNull
	public ReplicationState getOrCreateState() {
		// берём первый существующий экземпляр, если его нет - создаём в транзакции

		return em.getAll(ReplicationState.class).stream().findFirst().orElseGet(
				() -> em.callTransacted(() -> em.getOrCreateSingleton(ReplicationState.class, () -> new ReplicationState(Guid.next())))
		);
	}

	@Override
	@NotNull
	public ReplicationStateSettings getOrCreateStateSettings() {
		// берём первый существующий экземпляр, если его нет - создаём в транзакции

		return em.getAll(ReplicationStateSettings.class).stream().findFirst().orElseGet(
				() -> em.callTransacted(() -> em.getOrCreateSingleton(ReplicationStateSettings.class, () -> new ReplicationStateSettings(Guid.next())))
		);
	}

	@NotNull
	public ReplicationEvent createEvent(final ReplicationResult result) {
		// Config and both nodes are looked up by id in this entity manager, so the event
		// references those instances rather than the ones carried by the result; the nodes use
		// getStrict.
		final ReplicationConfig emReplicationConfig = em.get(ReplicationConfig.class, result.getReplicationConfig().getId());
		final SourceTargetPair sourceTargetPair = result.getSourceTargetPair();
		final ServerNode source = em.getStrict(ServerNode.class, sourceTargetPair.getSource().getId());
		final ServerNode target = em.getStrict(ServerNode.class, sourceTargetPair.getTarget().getId());
		final SourceTargetPair txAttachedSourceTargetPair = new SourceTargetPair(source, target);
		return new ReplicationEvent(Guid.next(), new Date(), emReplicationConfig, result, txAttachedSourceTargetPair);
	}

	@Override
	@NotNull
	public ReplicationEvent createEvent(
			SynchroEntity synchroEntity,
			SourceTargetPair sourceTargetPair,
			ReplicationConfig config
	) {
		// The revision range comes from the synchronization record, while the pair and config are
		// used as given, with no lookup.
		return new ReplicationEvent(
				Guid.next(),
				new Date(),
				config,
				synchroEntity.getRevisionFrom(),
				synchroEntity.getRevisionTo(),
				sourceTargetPair);
	}
}
