/*
 * Runs the data upgrade scripts in two phases around server startup, and each phase runs only when
 * isUpgradeNeeded reports pending work. After schema initialization, each old script's
 * beforeLoadEntites step runs and the script is then recorded through the JDBC connection of the
 * current Hibernate session. After server initialization, cost correction settings are created and
 * each script's afterLoadEntites step runs inside a store update session, after which
 * clearNotExecutedScripts is called.
 */
package resto.db.upgrade;

import org.jetbrains.annotations.NotNull;

import resto.back.store.recompute.StoreSessionAccessor;
import resto.back.store.recompute.service.slidingavg.CostCorrectionHelper;
import resto.core.RestoServiceLocator;
import resto.db.hibernate.HibernateConfiguration;
import resto.db.hibernate.HibernateSession;
import resto.db.lock.DbLockManager;
import resto.db.revisions.RevisionDao;

/**
 * Выполняет необходимые обновления структуры БД и данных до
 * запуска Облачного Ресто или другого сервиса, использующего БД.
 *
 */
public class AEMUpgradeManager extends UpgradeManager {

    public AEMUpgradeManager(
            UpgradeScriptsConfiguration upgradeScriptsConfiguration,
            HibernateConfiguration hibernateConfiguration,
            RevisionDao revisionDao,
            @NotNull DbLockManager dbLockManager)
    {
        super(upgradeScriptsConfiguration, hibernateConfiguration, revisionDao, dbLockManager);
    }

    @Override protected void runUpgradeScriptsAfterSchemaInit() {
        if (isUpgradeNeeded()) {
            upgradeData(new BeforeLoadUpgradeScriptRunner() {
                @Override public void runOld(
                    OldUpgradeScript upgradeScript,
                    UpgradeScriptContext context) throws Exception
                {
                    upgradeScript.beforeLoadEntites();
                    // The script is recorded only after its before-load step returns normally; if
                    // that step throws, no record is written.
                    insertScriptInfo(HibernateSession.getJDBCConnection(), upgradeScript);
                }
            });
        }
    }

    public void runUpgradeScriptsAfterServerInitialization() {
        if (isUpgradeNeeded()) {
            CostCorrectionHelper.createCostCorrectionSettings();

            upgradeData(new AfterLoadUpgradeScriptRunner() {
                @Override public void runOld(
                    OldUpgradeScript upgradeScript,
                    UpgradeScriptContext context) throws Exception
                {
                    StoreSessionAccessor storeSessionAccessor =
                        RestoServiceLocator.get(StoreSessionAccessor.class);
                    // close sits in finally so the store session is released even when a script
                    // throws, whereas endUpdate is skipped in that case.
                    try {
                        storeSessionAccessor.beginUpdate();
                        upgradeScript.afterLoadEntites();
                        storeSessionAccessor.endUpdate();
                    } finally {
                        storeSessionAccessor.close();
                    }
                }
            });
            // This is reached only after the after-load step has run for the scripts.
            clearNotExecutedScripts();
        }
    }

}
