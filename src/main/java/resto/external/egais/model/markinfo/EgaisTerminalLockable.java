/*
 * Lets an entity hold and replace the terminal that locked it; the terminal may be null.
 */
package resto.external.egais.model.markinfo;

import org.jetbrains.annotations.Nullable;

import resto.db.DataClass;
import resto.devices.Terminal;

@DataClass
public interface EgaisTerminalLockable {

    @Nullable Terminal getLockedByTerminal();

    void setLockedByTerminal(@Nullable Terminal terminal);
}
