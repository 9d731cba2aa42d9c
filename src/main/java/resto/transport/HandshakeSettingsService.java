/*
 * Answers a remote call with this server's handshake settings. It gathers the long version text,
 * the raw time zone offset in minutes, the transport server URI, the CRM id of the current
 * department, the license hardware id, the installation id of the current node and the server home
 * path into one HandshakeSettings value.
 */
package resto.transport;

import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang3.StringUtils;

import resto.RestoEnvironment;
import resto.RestoProperties;
import resto.Version;
import resto.caller.Op;
import resto.core.RestoServiceLocator;
import resto.db.Guid;
import resto.licensing.LicenseService;
import resto.replication.ServerInstance;
import resto.rpc.ApiVisibleMethod;
import resto.rpc.RemoteService;

@RemoteService(name = "HandshakeSettingsService")
public class HandshakeSettingsService {
    @Op
    @ApiVisibleMethod
    public static HandshakeSettings getHandshakeSettings() {
        final String version = Version.getCurrentVersion().getLongDescription();
        // The raw offset ignores daylight saving, so a zone at UTC+03:00 gives 180 and a zone west
        // of UTC gives a negative count.
        long timeZoneInMinutes = TimeUnit.MILLISECONDS.toMinutes(TimeZone.getDefault().getRawOffset());
        final String transportServiceUrl = RestoServiceLocator.get(RestoProperties.class).getTransportServerUri();
        // A null CRM id becomes an empty string, while the hardware id is passed on without such a
        // default.
        final String crmId = StringUtils.defaultString(LicenseService.processAndGetCrmIdOfCurrentDepartment(), "");
        final String hwId = LicenseService.getCurrentLicenseHwId();
        final Guid installationId = ServerInstance.getCurrent().getCurrentNode().getInstallationId();
        final String path = RestoServiceLocator.get(RestoEnvironment.class).getRestoServerHome();

        return new HandshakeSettings(version, timeZoneInMinutes, transportServiceUrl, crmId, hwId, installationId, path);
    }
}
