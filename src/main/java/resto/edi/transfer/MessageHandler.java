/*
 * Consumer of one received message, which may throw RestoException.
 */
package resto.edi.transfer;

import resto.RestoException;

public interface MessageHandler<TMessage> {

    void handle(TMessage transferFile) throws RestoException;
}
