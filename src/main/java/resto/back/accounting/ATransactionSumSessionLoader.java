/*
 * Loads ATransactionSumSession in the cache as a RestoEventLoader and decides how the database
 * revision advances when one of these records is saved. It uses the same configured mode as
 * product write-off transactions and logs that mode once at construction when it differs from
 * NEED_UPDATE. Other events, and records with no backup copy, use the base loader's rule.
 */
package resto.back.accounting;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.RestoProperties;
import resto.core.RestoServiceLocator;
import resto.db.ByValue;
import resto.db.CachedEntity;
import resto.db.loaders.RevisionIncrementMode;
import resto.event.RestoEvent;
import resto.event.RestoEventLoader;
import resto.utils.log4j.LoggingMultiMap;
import resto.utils.log4j.RestoLogger;

public class ATransactionSumSessionLoader extends RestoEventLoader {
    private final static RestoLogger LOG = RestoLogger.getLogger();

    public ATransactionSumSessionLoader() {
        final RestoProperties props = RestoServiceLocator.get(RestoProperties.class);
        final RevisionIncrementMode dbRevisionIncrementModeForProducts = props.getDbRevisionIncrementModeForProductWriteoffTransactions();
        // Logs only a non-default mode, so the log shows the setting only when it changes normal
        // revision handling.
        if (dbRevisionIncrementModeForProducts != RevisionIncrementMode.NEED_UPDATE) {
            LOG.info(String.format("%s revision increment mode: %s", ATransactionSumSession.class.getSimpleName(), dbRevisionIncrementModeForProducts));
        }
    }

    @NotNull @Override
    public RevisionIncrementMode getRevisionIncrementMode(@NotNull RestoEvent entity, @Nullable ByValue<RestoEvent> backup, @NotNull LoggingMultiMap<String, CachedEntity> revisionKeepOld, @NotNull LoggingMultiMap<String, CachedEntity> revisionResetToZero) {
        // Applies only when a backup copy is supplied; it reads the property anew on each call
        // instead of reusing the value logged in the constructor.
        if(entity instanceof ATransactionSumSession && backup != null)
            return RestoServiceLocator.get(RestoProperties.class).getDbRevisionIncrementModeForProductWriteoffTransactions();
        return super.getRevisionIncrementMode(entity, backup, revisionKeepOld, revisionResetToZero);
    }
}
