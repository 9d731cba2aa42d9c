/*
 * Holds the address and login data for connecting to a remote server as a data class. url and
 * loginName have only getters here, while password, secret and terminalId have setters and are
 * marked to default to null.
 */
package resto.replication;

import org.jetbrains.annotations.Nullable;

import resto.db.DataClass;
import resto.db.DefaultNull;
import resto.db.Guid;

/**
 * Параметры подключения к удалённому (головному) серверу. Для входа нужен пароль или секрет.
 */
@DataClass
public class RemoteServerSettings {

    private String url;

    private String loginName;

    @DefaultNull
    @Nullable
    private String password;

    /** Секрет, выданный головным сервером при регистрации узла */
    @DefaultNull
    @Nullable
    private String secret;

    /**
     * Optional terminal identifier; null means none has been set.
     */
    @DefaultNull
    @Nullable
    private Guid terminalId;

    public String getUrl() {
        return url;
    }

    public String getLoginName() {
        return loginName;
    }

    @Nullable
    public String getPassword() {
        return password;
    }

    /**
     * Only password, secret and terminalId have setters, so these are the fields that can change
     * after the object is loaded.
     */
    public void setPassword(@Nullable String password) {
        this.password = password;
    }

    @Nullable
    public String getSecret() {
        return secret;
    }

    public void setSecret(@Nullable String secret) {
        this.secret = secret;
    }

    @Nullable
    public Guid getTerminalId() {
        return terminalId;
    }

    public void setTerminalId(@Nullable Guid terminalId) {
        this.terminalId = terminalId;
    }

    @Override
    public String toString() {
        // Output contains only loginName and url, e.g. "admin@host", so password and secret are
        // left out.
        return String.format("%s@%s", loginName, url);
    }
}
