/*
 * Handles closed sales sessions: it loads their CloseSessionEvent records and runs
 * SessionWriteoffHelper.processSessionClosed for each of them inside one StoreSessionTemplate
 * execution. initialize registers the listener with FrontUpdateService, and callbacks arrive
 * through that registration.
 */
package resto.front.processing;

import java.util.Collection;
import java.util.HashSet;

import org.jetbrains.annotations.NotNull;

import resto.back.sales.CloseSessionEvent;
import resto.back.sales.SessionsCloseListener;
import resto.back.sales.dao.CloseSessionEventsDao;
import resto.back.store.recompute.StoreSessionTemplate;
import resto.config.ServerComponent;
import resto.core.RestoServiceLocator;
import resto.db.Guid;
import resto.frontnet.cache.FrontUpdateService;

class DocumentsSessionsCloseListener implements SessionsCloseListener, ServerComponent {

    @Override
    public void onSessionsClosed(@NotNull Collection<Guid> closedSessionIds) {
        // A null argument fails with IllegalArgumentException that names the parameter and method,
        // even though the parameter is annotated @NotNull.
        if (closedSessionIds == null) {
            throw new IllegalArgumentException(String.format(
                    "Argument for @NotNull parameter '%s' of %s.%s must not be null",
                    "closedSessionIds",
                    "resto/front/processing/DocumentsSessionsCloseListener",
                    "onSessionsClosed"
            ));
        }
        Collection<CloseSessionEvent> sessionEvents = RestoServiceLocator.get(CloseSessionEventsDao.class)
                .getBySessionIds(new HashSet<>(closedSessionIds));

        StoreSessionTemplate.create().exec(() -> {
            for (CloseSessionEvent sessionEvent : sessionEvents) {
                SessionWriteoffHelper.processSessionClosed(sessionEvent);
            }
        });
    }

    @Override
    public void initialize() {
        FrontUpdateService.addSessionsCloseListener(this);
    }
}
