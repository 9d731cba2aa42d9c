/*
 * Manages one StoreSession kept in storage the subclass provides: beginUpdate creates it, get and
 * flushChanges require it, and close drops it. isOpened asserts being inside the RestoExecutor
 * context, so beginUpdate and close need that context too.
 */
package resto.back.store.recompute;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.core.RestoExecutor;
import resto.core.RestoServiceLocator;
import resto.utils.Exceptions;
import resto.utils.log4j.RestoLogger;

public abstract class AbstractStoreSessionAccessor implements StoreSessionAccessor {
    private static final RestoLogger LOG = RestoLogger.getLogger();

    @Nullable
    protected abstract StoreSession getSession();

    protected abstract void setSession(@Nullable StoreSession session);

    @Override
    @NotNull
    public StoreSession get()
    {
        StoreSession session = getSession();
        if (session == null) {
            throw Exceptions.illegalState("Store session required to add/remove store transactions");
        }
        return session;
    }

    @Override
    public void beginUpdate() {
        // A second beginUpdate before close fails instead of replacing the current session.
        if (isOpened()) {
            throw Exceptions.illegalState("Session is already opened");
        }
        setSession(new StoreSession());
    }

    @Override
    public boolean isOpened() {
        RestoServiceLocator.get(RestoExecutor.class).assertInsideContext();

        return getSession() != null;
    }

    @Override
    public void endUpdate() {
        // Only flushes; the session stays open until close.
        flushChanges();
    }

    @Override
    public void close() {
        // Exceptions raised here are logged as a warning and not rethrown.
        try {
            if (isOpened()) {
                setSession(null);
            }
        } catch (Exception e) {
            LOG.warn.format(e, "Cannot close store session");
        }
    }

    @Override
    public void flushChanges() {
        get().flushChanges();
    }
}
