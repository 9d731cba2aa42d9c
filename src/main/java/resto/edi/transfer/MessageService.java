/*
 * Contract for saving an outgoing message into an optional subdirectory, returning a value that
 * identifies where it was stored, and for passing loaded messages to a handler.
 */
package resto.edi.transfer;

import java.io.IOException;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface MessageService<TSendData, TSendMessage, TReceiveMessage> {

    TSendData saveMessage(@Nullable String subDirectory, @NotNull TSendMessage message) throws IOException;

    void loadMessages(@NotNull MessageHandler<TReceiveMessage> handler);
}
