/*
 * The session comes from TerminalSessionImpl.tryGet on the current thread; when it returns null,
 * nothing is resolved and no error is raised.
 */
package resto.db;

import resto.caller.TerminalSession;
import resto.caller.TerminalSessionImpl;
import resto.core.EntityUtil;

/**
 * Разрешает ссылки сущностей текущей терминальной сессии, если она есть.
 */
public class TerminalSessionReferencesResolverImpl implements TerminalSessionReferencesResolver {

    public void resolveCurrentSessionReferences() {
        TerminalSession terminalSession = TerminalSessionImpl.tryGet();
        if (terminalSession != null) {
            EntityUtil.resolveReferences(terminalSession);
        }
    }
}
