/*
 * Signals that calls arrived faster than the allowed rate; carries only a message.
 */
package resto.rpc;

import resto.RestoException;

/**
 * Превышен лимит частоты вызовов.
 */
public class TooManyRequestsException extends RestoException {

    public TooManyRequestsException(String message) {
        super(message);
    }
}
