package resto.db.upgrade;

import net.jcip.annotations.NotThreadSafe;

import org.jetbrains.annotations.NotNull;

import resto.core.RestoServiceLocator;
import resto.db.revisions.RevisionDao;

/**
 * @deprecated  Extend from {@link UpgradeScript}.
 */
@Deprecated
@NotThreadSafe
public abstract class OldUpgradeScript extends UpgradeScript {

    /**
     * Null until the first call to getRevision, which then caches the value for the rest of this
     * instance's life.
     */
    private Integer revision;
    private UpgradedEntityDao upgradedEntityDao;

    protected OldUpgradeScript() {
    }

    protected OldUpgradeScript(@NotNull String id) {
        super(id);
    }

    /**
     * The DAO is fetched lazily from the service locator and cached on first use.
     */
    protected UpgradedEntityDao getEntityDao() {
        if (upgradedEntityDao == null) {
            upgradedEntityDao = RestoServiceLocator.get(UpgradedEntityDao.class);
        }
        return upgradedEntityDao;
    }

    /**
     * Возвращает значение, какое нужно проставить как ревизию в сущностям. При первом вызове увеличивает
     * глобальную ревизию и запоминает её.
     *
     * @return ревизия
     */
    protected int getRevision() {
        // Only the first call raises the global revision; every later call on this instance
        // returns the same number. For example, if the global revision is 41, the first call
        // stores 42 and returns it, and later calls return 42 as well.
        if (revision == null) {
            final RevisionDao revisionDao = RestoServiceLocator.get(RevisionDao.class);
            revision = revisionDao.getGlobalRevision() + 1;
            revisionDao.updateGlobalRevision(revision);
        }
        return revision;
    }

    @Override
    public void runUpgradeScript() throws Exception {
    }

    /**
     * Метод beforeLoadEntites вызывается перед началом выполнения скрипта.
     */
    public void beforeLoadEntites() throws Exception {
        // this stub method is used for swiped sql upgrades
    }

    /**
     * Метод afterLoadEntites вызывается после выполнения скрипта.
     *
     * @deprecated It should be no longer called.
     */
    @Deprecated
    public void afterLoadEntites() {
    }
}
