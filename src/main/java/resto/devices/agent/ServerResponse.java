/*
 * Server reply whose success flag is set to true on construction and can be changed by subclasses
 * or same-package code.
 */
package resto.devices.agent;

import resto.db.DataClass;

@DataClass
public class ServerResponse {

    protected boolean success;

    public ServerResponse() {
        this.success = true;
    }
}
