/*
 * Exception carrying a message, thrown when a server node has no RMS department.
 */
package resto.replication;

import org.jetbrains.annotations.NonNls;

import resto.RestoException;

public class RmsHasNoDepartmentException extends RestoException {
    
    public RmsHasNoDepartmentException(@NonNls String message) {
        super(message);
    }
}
