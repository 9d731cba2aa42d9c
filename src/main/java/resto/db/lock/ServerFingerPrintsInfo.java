/*
 * Immutable identity snapshot of a server, embedded in the lock record: license CRM id, hardware
 * id, database installation id and server home path. newInfoRuntime reads all four from the
 * running server and its current node. newInfoWithoutDb reads only the license data and the home
 * path and leaves dbId null. loadedInfo takes values as given.
 */
package resto.db.lock;

import javax.persistence.Embeddable;

import org.apache.commons.lang3.StringUtils;
import org.hibernate.annotations.Type;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.RestoEnvironment;
import resto.core.RestoServiceLocator;
import resto.db.ConstructorWithoutArgs;
import resto.db.DataClass;
import resto.db.Guid;
import resto.licensing.LicenseService;
import resto.replication.ServerInstance;

/**
 * Набор информации, которая позволяет идентифицировать базу и сервер, который
 * запущен на этой базе
 */
@Embeddable
@DataClass
public class ServerFingerPrintsInfo {

    @Nullable
    private final String crmId;
    @Nullable
    private final String hwId;
    @Nullable
    @Type(type = "resto.db.hibernate.type.GuidType")
    private final Guid dbId;

    @Nullable
    private final String installationPath;

    /**
     * Persistence constructor: every field is null.
     */
    @ConstructorWithoutArgs
    protected ServerFingerPrintsInfo() {
        this.crmId = null;
        this.hwId = null;
        this.dbId = null;
        this.installationPath = null;
    }

    private ServerFingerPrintsInfo(@Nullable final String crmId, @Nullable final String hwId, @Nullable final Guid dbId, @Nullable final String installationPath) {
        this.crmId = crmId;
        this.hwId = hwId;
        this.dbId = dbId;
        this.installationPath = installationPath;
    }

    @NotNull
    public static ServerFingerPrintsInfo newInfoRuntime() {
        // A null CRM id becomes an empty string here, so runtime info never holds a null crmId.
        // newInfoWithoutDb instead turns blank values into null, so the same missing id can be ""
        // in one snapshot and null in another.
        final String crmId = StringUtils.defaultString(LicenseService.processAndGetCrmIdOfCurrentDepartment(), "");
        final String hwId = LicenseService.getCurrentLicenseHwId();
        // dbId is the installation id of the current node of the current server instance.
        final Guid dbId = ServerInstance.getCurrentUnsafe().getCurrentNode().getInstallationId();
        final String installationPath = RestoServiceLocator.get(RestoEnvironment.class).getRestoServerHome();
        return new ServerFingerPrintsInfo(crmId, hwId, dbId, installationPath);
    }

    @NotNull
    public static ServerFingerPrintsInfo newInfoWithoutDb() {
        // trimToNull maps null, "" and "   " to null and trims surrounding spaces, so " abc "
        // becomes "abc".
        final String crmId = StringUtils.trimToNull(LicenseService.getLicenseCrmId());
        final String hwId = StringUtils.trimToNull(LicenseService.getCurrentLicenseHwId());
        final String installationPath = RestoServiceLocator.get(RestoEnvironment.class).getRestoServerHome();
        return new ServerFingerPrintsInfo(crmId, hwId, null, installationPath);
    }

    /**
     * Applies no normalization, so empty strings and nulls are kept as read.
     */
    @NotNull
    public static ServerFingerPrintsInfo loadedInfo(@Nullable final String crmId, @Nullable final String hwId, @Nullable final Guid dbId, @Nullable final String installationPath) {
        return new ServerFingerPrintsInfo(crmId, hwId, dbId, installationPath);
    }

    @Nullable
    public String getCrmId() {
        return crmId;
    }

    @Nullable
    public String getHwId() {
        return hwId;
    }

    @Nullable
    public Guid getDbId() {
        return dbId;
    }

    @Nullable
    public String getInstallationPath() {
        return installationPath;
    }

    @Override
    public String toString() {
        // Each field is quoted, so a null shows as 'null'.
        return "ServerFingerPrintsInfo{" +
                "crmId='" + crmId + '\'' +
                ", hwId='" + hwId + '\'' +
                ", dbId='" + dbId + '\'' +
                ", installationPath='" + installationPath + '\'' +
                '}';
    }
}
