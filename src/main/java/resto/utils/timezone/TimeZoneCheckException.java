/*
 * Signals a failed time zone check; only a message reaches the RestoException superclass.
 */
package resto.utils.timezone;

import org.jetbrains.annotations.NonNls;

import resto.RestoException;

public class TimeZoneCheckException extends RestoException {

    public TimeZoneCheckException(@NonNls String message) {
        super(message);
    }
}
