/*
 * Two-valued choice, CONTINUE or SYSTEM_EXIT, for a failed startup.
 */
package resto.server;

public enum StartupFailedAction {
    CONTINUE,
    SYSTEM_EXIT
}
