/*
 * Data class carrying what a transport server needs for the handshake: server version, time zone
 * in minutes, the transport service address and identifiers of the installation. Values are set
 * only through the full constructor and read back through getters. The protected no-argument
 * constructor marked ConstructorWithoutArgs creates an instance with every field at its default.
 */
package resto.transport;

import org.jetbrains.annotations.Nullable;

import resto.db.ConstructorWithoutArgs;
import resto.db.DataClass;
import resto.db.Guid;

/**
 * Настройки для установления связи с транспортным сервером: версия и часовой пояс сервера,
 * адрес транспортного сервиса и идентификаторы установки.
 */
@DataClass
public class HandshakeSettings {

    private String version;

    private long timeZoneInMinutes;

    @Nullable
    private String transportServiceUrl;

    private String crmId;

    @Nullable
    private String hwId;

    @Nullable
    private Guid installationId;

    @Nullable
    private String path;

    /**
     * Leaves every reference field null and timeZoneInMinutes at 0.
     */
    @ConstructorWithoutArgs
    protected HandshakeSettings() {
    }

    /**
     * No argument is checked: version and crmId carry no Nullable mark, yet null is stored without
     * complaint.
     */
    public HandshakeSettings(String version, long timeZoneInMinutes, @Nullable String transportServiceUrl, String crmId,
                             @Nullable String hwId, @Nullable Guid installationId, @Nullable String path) {
        this.version = version;
        this.timeZoneInMinutes = timeZoneInMinutes;
        this.transportServiceUrl = transportServiceUrl;
        this.crmId = crmId;
        this.hwId = hwId;
        this.installationId = installationId;
        this.path = path;
    }

    public String getVersion() {
        return version;
    }

    public long getTimeZoneInMinutes() {
        return timeZoneInMinutes;
    }

    @Nullable
    public String getTransportServiceUrl() {
        return transportServiceUrl;
    }

    public String getCrmId() {
        return crmId;
    }

    @Nullable
    public String getHwId() {
        return hwId;
    }

    @Nullable
    public Guid getInstallationId() {
        return installationId;
    }

    @Nullable
    public String getPath() {
        return path;
    }
}
