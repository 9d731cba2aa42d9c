/*
 * Authorization failure for a known terminal that is not allowed access; its message embeds the
 * terminal.
 */
package resto.permissions;

import org.jetbrains.annotations.NotNull;

import resto.devices.Terminal;

public class TerminalLockedException extends AuthException {
    public TerminalLockedException(String message) {
        super(message);
    }

    public TerminalLockedException(@NotNull Terminal terminal) {
        this(String.format("Terminal is locked: %s", terminal));
    }
}
