/*
 * Request payload that Gson serializes into the JSON body of the Trn geocode POST. By Gson's
 * default the field names become the JSON keys. It pairs the address and the exact-address flag
 * with identity values of this server.
 */
package resto.front.delivery.geocode;

import resto.db.Guid;
import resto.db.lock.ServerFingerPrintsInfo;

/**
 * Запрос Trn на получение геоданных.
 */
public class TrnGeocodeRequest {

    private String crmId;
    private String hwId;
    private Guid installationId;
    private String installationPath;
    private String address;
    /**
     * Sent to the Trn side; `TrnGeocodeService.convertGeocodeResponse` itself applies no filtering
     * based on it.
     */
    private boolean requireExactAddress;

    /**
     * Leaves every field at its default.
     */
    @SuppressWarnings("UnusedDeclaration")
    protected TrnGeocodeRequest() {
    }

    /**
     * Copies the identity values out of the fingerprints at construction. The installation id
     * comes from `getDbId`.
     */
    public TrnGeocodeRequest(ServerFingerPrintsInfo fingerPrints, String address, boolean requireExactAddress) {
        this.crmId = fingerPrints.getCrmId();
        this.hwId = fingerPrints.getHwId();
        this.installationId = fingerPrints.getDbId();
        this.installationPath = fingerPrints.getInstallationPath();
        this.address = address;
        this.requireExactAddress = requireExactAddress;
    }

    public String getCrmId() {
        return crmId;
    }

    public void setCrmId(String crmId) {
        this.crmId = crmId;
    }

    public String getHwId() {
        return hwId;
    }

    public void setHwId(String hwId) {
        this.hwId = hwId;
    }

    public Guid getInstallationId() {
        return installationId;
    }

    public void setInstallationId(Guid installationId) {
        this.installationId = installationId;
    }

    public String getInstallationPath() {
        return installationPath;
    }

    public void setInstallationPath(String installationPath) {
        this.installationPath = installationPath;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public boolean isRequireExactAddress() {
        return requireExactAddress;
    }

    public void setRequireExactAddress(boolean requireExactAddress) {
        this.requireExactAddress = requireExactAddress;
    }
}
