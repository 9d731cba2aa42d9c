/*
 * Calls ServiceAuthorizer.checkVersions and checkEdition directly against a server Version parsed
 * from a long description. Version checks are turned into the class of the thrown exception, or
 * null when the check passes. The edition test sets the chain edition on the shared EditionManager
 * first.
 */
package resto.rpc;

import static org.junit.Assert.*;

import org.junit.Test;

import resto.ClientTypes;
import resto.RestoException;
import resto.Version;
import resto.customization.ChainEdition;
import resto.customization.EditionManager;
import resto.permissions.IncorrectClientVersionException;
import resto.permissions.IncorrectEditionException;
import resto.permissions.IncorrectServerVersionException;

/** Сервер принимает клиента только своей версии и своей редакции. */
public class ClientVersionCheckTest {
    /**
     * A five-part long description; the client strings below use four parts or a two-part form
     * with a suffix.
     */
    private static final Version SERVER = Version.fromLongDescription("5.2.100.7.1500000000000");

    /**
     * Returns the exact exception class, so subclasses of RuntimeException are told apart; returns
     * null when the check passes.
     */
    private static Class<?> check(String clientVersion) {
        try {
            ServiceAuthorizer.checkVersions(SERVER, clientVersion);
            return null;
        } catch (RuntimeException e) {
            return e.getClass();
        }
    }

    @Test
    public void versions() {
        assertNull(check("5.2.100.7"));
        // The third part is lower, 99 against 100, which gives the client-version error even
        // though the fourth part, 8, is higher than 7.
        assertEquals(IncorrectClientVersionException.class, check("5.2.99.8"));
        // Same third part with a higher fourth part, 8 against 7, gives the server-version error.
        assertEquals(IncorrectServerVersionException.class, check("5.2.100.8"));
        // The two-part forms with a suffix give the server error for 5.2 and the client error for
        // 5.1.
        assertEquals(IncorrectServerVersionException.class, check("5.2 custom"));
        assertEquals(IncorrectClientVersionException.class, check("5.1 custom"));
        // A non-numeric part gives a plain RestoException rather than either version error.
        assertEquals(RestoException.class, check("5.2.x.7"));
    }

    @Test
    public void backClientEdition() {
        // The edition is set on a shared singleton and stays set for any later code in the same
        // JVM.
        EditionManager.INSTANCE.setEdition(ChainEdition.NAME);
        ServiceAuthorizer.checkEdition(SERVER, "5.2.100.7", "IIKO_CHAIN", ClientTypes.BACK);
        // Under the chain edition, a FRONT_TS client with "RMS" is accepted, while a BACK client
        // with "RMS" is refused below.
        ServiceAuthorizer.checkEdition(SERVER, "5.2.100.7", "RMS", ClientTypes.FRONT_TS);
        try {
            ServiceAuthorizer.checkEdition(SERVER, "5.2.100.7", "RMS", ClientTypes.BACK);
            fail();
        } catch (IncorrectEditionException expected) {
        }
    }
}
