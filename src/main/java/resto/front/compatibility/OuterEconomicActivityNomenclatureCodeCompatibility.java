/*
 * On import along the chain, keeps the locally stored outer economic activity nomenclature code of
 * an existing product tree entity. It does this by reading the saved copy through the
 * EntityManager. In every direction the entity is replicated.
 */
package resto.front.compatibility;

import org.jetbrains.annotations.NotNull;

import resto.back.store.ProductTreeEntity;
import resto.db.EntityManager;
import resto.replication.ReplicationContext;
import resto.replication.processor.AbstractDataProcessor;
import resto.replication.processor.EntityReplicationAction;

public class OuterEconomicActivityNomenclatureCodeCompatibility extends AbstractDataProcessor<ProductTreeEntity> {
	/**
	 * Used only to read the saved copy of an incoming entity by its id.
	 */
	private EntityManager entityManager;

	protected OuterEconomicActivityNomenclatureCodeCompatibility(EntityManager entityManager) {
	    super(ProductTreeEntity.class);
	    this.entityManager = entityManager;
	}

	@Override
	protected EntityReplicationAction processReplicatable(@NotNull ProductTreeEntity entity, ReplicationContext ctx) {	    

	    if (isImportingOnChain(ctx)) {
			// When a stored copy is found, its code overrides whatever the incoming entity
			// carried, even a null one.
			ProductTreeEntity old = entityManager.get(ProductTreeEntity.class, entity.getId());
			// An entity not yet stored locally keeps the code it arrived with.
			if (old != null) {
				entity.setOuterEconomicActivityNomenclatureCode(old.getOuterEconomicActivityNomenclatureCode());
			}

			return EntityReplicationAction.REPLICATE;
		}

	    // Export and other directions replicate without any change.
	    return EntityReplicationAction.REPLICATE;
	}

	@Override
	public String getChangeId() {
		return "OuterEconomicActivityNomenclatureCodeCompatibility";
	}

}
