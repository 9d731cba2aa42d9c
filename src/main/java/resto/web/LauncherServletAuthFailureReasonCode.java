/*
 * Reasons for a refused launcher login, sent by name in a response header.
 */
package resto.web;

import resto.db.DataClass;

@DataClass
public enum LauncherServletAuthFailureReasonCode
{
    TERMINAL_NOT_REGISTERED,
    TERMINAL_LOCKED,
    LOGIN_OR_PASSWORD_INCORRECT,
    TERMINAL_TOKEN_INVALID,
}
