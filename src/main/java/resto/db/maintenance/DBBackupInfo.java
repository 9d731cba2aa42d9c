/*
 * Describes one database backup: its file name, creation date, manual or automatic mode, full
 * size, the user who made it (which may be null) and an optional system version. The public
 * constructor fixes every value except the version, which is set afterwards through its own
 * setter.
 */
package resto.db.maintenance;

import java.util.Date;

import org.jetbrains.annotations.Nullable;

import resto.db.DataClass;
import resto.db.DefaultNull;
import resto.db.OldName;
import resto.front.User;
import resto.utils.DateUtils;

@DataClass
public class DBBackupInfo {

    private String fileName;

    private Date date;

    @DefaultNull
    @OldName("type")
    private BackupMode mode;

    private long fullSize;

    @Nullable
    private User user;

    @DefaultNull
    private String systemVersion;

    /**
     * Leaves every field at its Java default, so the date, mode and version are null.
     */
    @SuppressWarnings("unused")
    protected DBBackupInfo() {
    }

    public DBBackupInfo(String fileName, Date date, BackupMode backupMode, long fullSize, @Nullable User user) {
        this.fileName = fileName;
        // The date is stored through DateUtils.copyDate, and getDate returns the stored reference.
        this.date = DateUtils.copyDate(date);
        this.mode = backupMode;
        this.fullSize = fullSize;
        this.user = user;
    }

    public String getFileName() {
        return fileName;
    }

    @Nullable
    public Date getDate() {
        return date;
    }

    public BackupMode getType() {
        return mode;
    }

    public long getFullSize() {
        return fullSize;
    }

    @Nullable
    public User getUser() {
        return user;
    }

    public String getSystemVersion() {
        return systemVersion;
    }

    public void setSystemVersion(String systemVersion) {
        this.systemVersion = systemVersion;
    }
}
