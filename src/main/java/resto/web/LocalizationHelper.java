/*
 * Switches the current locale in the shared message source accessor and, when the caller has one,
 * in its terminal session.
 */
package resto.web;

import java.util.Locale;

import resto.caller.TerminalSession;
import resto.caller.TerminalSessionImpl;
import resto.core.RestoServiceLocator;
import resto.localization.RestoMessageSourceAccessor;

public class LocalizationHelper {
    public static void setLocale(Locale locale) {
        RestoMessageSourceAccessor accessor = RestoServiceLocator.get(RestoMessageSourceAccessor.class);
        accessor.setCurrentLocale(locale);
        final TerminalSession terminalSession = TerminalSessionImpl.tryGet();
        // A null session or any other TerminalSession type fails this check, so only the
        // accessor's locale changes.
        if (terminalSession instanceof TerminalSessionImpl) {
            final TerminalSessionImpl tsi = (TerminalSessionImpl) terminalSession;
            tsi.setLocale(locale);
        }
    }
}
