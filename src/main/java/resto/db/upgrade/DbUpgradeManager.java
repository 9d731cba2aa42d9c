/*
 * Runs the data upgrade scripts in two phases through DbEntityManager, and each phase runs only
 * when isUpgradeNeeded reports pending work. After schema initialization, the entity manager and
 * RevisionManager are initialized, and then the before-load steps run inside one transaction.
 * After server initialization, the after-load steps run, each script is recorded through the
 * current JDBC connection, and clearNotExecutedScripts is called.
 */
package resto.db.upgrade;

import org.jetbrains.annotations.NotNull;

import resto.core.RestoServiceLocator;
import resto.db.DbEntityManager;
import resto.db.hibernate.HibernateConfiguration;
import resto.db.hibernate.HibernateSession;
import resto.db.lock.DbLockManager;
import resto.db.revisions.RevisionDao;
import resto.db.revisions.RevisionManager;

/**
 * Выполняет необходимые обновления структуры БД и данных до
 * запуска Облачного Ресто или другого сервиса, использующего БД.
 */
public class DbUpgradeManager extends UpgradeManager {

    public DbUpgradeManager(UpgradeScriptsConfiguration upgradeScriptsConfiguration,
                            HibernateConfiguration hibernateConfiguration,
                            RevisionDao revisionDao,
                            @NotNull DbLockManager dbLockManager)
    {
        super(upgradeScriptsConfiguration, hibernateConfiguration, revisionDao, dbLockManager);
    }

    @Override protected void runUpgradeScriptsAfterSchemaInit() {
        DbEntityManager em = RestoServiceLocator.get(DbEntityManager.class);
        em.initialize();
        RestoServiceLocator.get(RevisionManager.class).initialize();
        //noinspection Convert2MethodRef
        em.runTransacted(() -> upgradeDbIfNeedFirstStep());
    }

    protected void upgradeDbIfNeedFirstStep() {
        if (isUpgradeNeeded()) {
            upgradeData(new BeforeLoadUpgradeScriptRunner() {
                @Override public void runOld(
                        OldUpgradeScript oldUpgradeScript,
                        UpgradeScriptContext context) throws Exception
                {
                    oldUpgradeScript.beforeLoadEntites();
                }
            });
        }
    }

    @Override public void runUpgradeScriptsAfterServerInitialization() {
        if (isUpgradeNeeded()) {
            upgradeData(new AfterLoadUpgradeScriptRunner() {
                @Override public void runOld(
                        OldUpgradeScript upgradeScript, UpgradeScriptContext context)
                        throws Exception
                {
                    upgradeScript.afterLoadEntites();
                    // The script is recorded only after afterLoadEntites returns normally; if that
                    // step throws, insertScriptInfo is not reached.
                    insertScriptInfo(HibernateSession.getJDBCConnection(), upgradeScript);
                }
            });
            // This runs once, after all after-load steps.
            clearNotExecutedScripts();
        }
    }
}
