/*
 * Authorization failure when no terminal matches a launcher id; the factory puts that id in the
 * message.
 */
package resto.permissions;

public class TerminalNotRegisteredException extends AuthException {
    public TerminalNotRegisteredException(String message) {
        super(message);
    }

    public static TerminalNotRegisteredException fromLauncherId(String launcherId) {
        return new TerminalNotRegisteredException(String.format("Unable to find terminal by launcher id %s", launcherId));
    }
}
