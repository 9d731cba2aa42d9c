/*
 * Loads accounting transactions as Resto events and chooses how their database revision is
 * incremented. Product write-off transactions that are already stored use the mode from the server
 * properties. All other cases use the base loader's rule. The constructor logs that mode once when
 * it differs from NEED_UPDATE. Separately, the loader queries the ids of replicated transaction
 * types, minus a fixed set of store-related types, for the database GUID filter.
 */
package resto.back.accounting;

import java.util.EnumSet;
import java.util.List;

import org.hibernate.Criteria;
import org.hibernate.Session;
import org.hibernate.criterion.ProjectionList;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.RestoProperties;
import resto.back.store.ProductWriteoffTransaction;
import resto.core.RestoServiceLocator;
import resto.db.ByValue;
import resto.db.CachedEntity;
import resto.db.Entity;
import resto.db.Guid;
import resto.db.hibernate.ProjectionBuilder;
import resto.db.hibernate.RestrictionUtils;
import resto.db.hibernate.TypedProjection;
import resto.db.loaders.RevisionIncrementMode;
import resto.event.RestoEvent;
import resto.event.RestoEventLoader;
import resto.utils.log4j.LoggingMultiMap;
import resto.utils.log4j.RestoLogger;

public class AccountingTransactionLoader extends RestoEventLoader {
	private static final RestoLogger LOG = RestoLogger.getLogger();

	public AccountingTransactionLoader() {
		RestoProperties properties = RestoServiceLocator.get(RestoProperties.class);
		// The constructor only logs; the value is read again on each call, so the logged mode is
		// the one in effect at creation.
		final RevisionIncrementMode mode = properties.getDbRevisionIncrementModeForProductWriteoffTransactions();

		if(mode != RevisionIncrementMode.NEED_UPDATE) {
			LOG.info(String.format("%s revision increment mode: %s", ProductWriteoffTransaction.class.getSimpleName(), mode));
		}
	}

    @Override
    @NotNull
    public RevisionIncrementMode getRevisionIncrementMode(@NotNull RestoEvent entity, @Nullable ByValue<RestoEvent> backup, @NotNull LoggingMultiMap<String, CachedEntity> revisionKeepOld, @NotNull LoggingMultiMap<String, CachedEntity> revisionResetToZero) {
        // for already stored write-off transactions the mode is taken from the server properties
        if(entity instanceof ProductWriteoffTransaction && backup != null) {
			final RestoProperties properties = RestoServiceLocator.get(RestoProperties.class);
			return properties.getDbRevisionIncrementModeForProductWriteoffTransactions();
		}
        return super.getRevisionIncrementMode(entity, backup, revisionKeepOld, revisionResetToZero);
    }

    public List<Guid> loadIdsForDbGuidsFilter(@NotNull Session hibernateSession) {
        // Keeps only the types TransactionType reports as replicated, then takes out session
        // write-offs, outgoing invoices, write-offs, production, transfers and sales-return
        // write-offs, and adds a recompile option to the query.
        Criteria filtersCriteria = hibernateSession.createCriteria(getDataClass())
                .add(AccountingTransaction.TYPE.isIn(TransactionType.getReplicatedTypes()))
                .add(AccountingTransaction.TYPE.isNotIn(EnumSet.of(
                        TransactionType.SESSION_WRITEOFF,
                        TransactionType.OUTGOING_INVOICE,
                        TransactionType.WRITEOFF, TransactionType.PRODUCTION, TransactionType.TRANSFER,
                        TransactionType.SALES_RETURN_WRITEOFF
                )))
                .add(RestrictionUtils.OPTION_RECOMPILE_CRITERION);

        TypedProjection<Guid> idProjection = new TypedProjection<Guid>() {
            @Override
            public void appendTo(ProjectionList projectionList) {
                // The projection selects both the id and the type, but transformResult reads only
                // column 0, so the result list holds ids alone.
                projectionList.add(Entity.ID.value());
                projectionList.add(AccountingTransaction.TYPE.value());
            }

            @Nullable
            @Override
            public Guid transformResult(List<Object> resultRow) {
                return (Guid) resultRow.get(0);
            }
        };

        return ProjectionBuilder.list(filtersCriteria, idProjection);
    }
}
