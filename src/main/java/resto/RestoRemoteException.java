/*
 * Turns an error reported by a remote process into a local exception. Its message carries the
 * remote code, source and text, and its string form adds the remote stack trace when there is one.
 */
package resto;

import org.jetbrains.annotations.Nullable;

/**
 * Ошибка, полученная от удалённой стороны: код, сообщение и стектрейс удалённого процесса.
 */
public class RestoRemoteException extends RestoException {

    @Nullable
    private final String remoteStackTrace;

    public RestoRemoteException(@Nullable String remoteCode, @Nullable String message,
                                @Nullable String remoteStackTrace, @Nullable String remoteSource) {
        super(String.format("Remote error %s at %s: %s", remoteCode, remoteSource, message));
        this.remoteStackTrace = remoteStackTrace;
    }

    @Override
    public String toString() {
        // A null remote stack trace falls back to the plain exception string.
        return remoteStackTrace == null ? super.toString() : super.toString() + "\nRemote stack trace:\n" + remoteStackTrace;
    }
}
