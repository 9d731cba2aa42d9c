package resto.db.revisions;

import java.util.TreeSet;

import resto.core.RestoServiceLocator;
import resto.db.hibernate.HibernateSession;
import resto.utils.log4j.RestoLogger;

/**
 * Выдаёт ревизии фиксируемым транзакциям и помнит, какие из них ещё не зафиксированы.
 */
public class RevisionManager {

    private static final RestoLogger LOG = RestoLogger.getLogger();

    /**
     * Sorted, so first() is the smallest revision still open.
     */
    private final TreeSet<Integer> uncommitted = new TreeSet<>();
    private int lastRevision;
    private boolean initialized;

    /** Читает глобальную ревизию базы; выдача ревизий продолжается с неё. */
    public synchronized void initialize() {
        // The next revision issued is this one plus 1.
        lastRevision = HibernateSession.execReadonly(() -> RestoServiceLocator.get(RevisionDao.class).getGlobalRevision());
        initialized = true;
        LOG.info.format("Revision manager initialized with revision %d", lastRevision);
    }

    /** Новая ревизия для фиксируемой транзакции; до {@link #finishRevision} она считается незафиксированной. */
    public synchronized int startRevision() {
        // Initialization happens on first use, if initialize was not called before.
        if (!initialized) {
            initialize();
        }
        lastRevision++;
        uncommitted.add(lastRevision);
        return lastRevision;
    }

    public synchronized void finishRevision(int revision) {
        // Removing a revision that is unknown or already finished does nothing.
        uncommitted.remove(revision);
    }

    /** Наименьшая ревизия, которая ещё может оказаться незафиксированной. */
    public synchronized int getMinUncommittedRevision() {
        // With nothing open, everything issued is committed. If lastRevision is 42, this returns
        // 43, and the committed maximum is 42. With {40, 42} open, it returns 40, and everything
        // up to 39 is committed.
        return uncommitted.isEmpty() ? lastRevision + 1 : uncommitted.first();
    }

    /** Наибольшая выданная ревизия (зафиксированная или нет). */
    public synchronized int getMaxUncommittedRevision() {
        return lastRevision;
    }

    /** Наибольшая ревизия, до которой включительно все транзакции зафиксированы. */
    public synchronized int getMaxCommittedRevision() {
        return getMinUncommittedRevision() - 1;
    }
}
