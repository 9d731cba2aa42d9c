/*
 * Holds what is known about a remote server: its settings, which may be null, and whether it is
 * registered. Both are reached through plain getters and setters, and the registered flag starts
 * as false.
 */
package resto.replication.backoffice;

import org.jetbrains.annotations.Nullable;

import resto.db.DataClass;
import resto.replication.RemoteServerSettings;

/**
 * Представляет сведения о статусе удалённого сервера
 */
@DataClass
public class RemoteServerStatus {
    @Nullable private RemoteServerSettings remoteServerSettings;
    private boolean isRegistered;

    @Nullable
    public RemoteServerSettings getRemoteServerSettings() {
        return remoteServerSettings;
    }

    public void setRemoteServerSettings(@Nullable RemoteServerSettings remoteServerSettings) {
        this.remoteServerSettings = remoteServerSettings;
    }

    public boolean isRegistered() {
        return isRegistered;
    }

    public void setRegistered(boolean registered) {
        isRegistered = registered;
    }
}
