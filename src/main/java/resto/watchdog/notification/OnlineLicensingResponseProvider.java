/*
 * Declares one method that supplies an OnlineLicensingResponse to its caller.
 */
package resto.watchdog.notification;

import resto.licensing.online.OnlineLicensingResponse;

/**
 * Można pozyskać odpowiedź licencjodawy.
 */
public interface OnlineLicensingResponseProvider {

    OnlineLicensingResponse getOnlineLicensingResponse();

}
