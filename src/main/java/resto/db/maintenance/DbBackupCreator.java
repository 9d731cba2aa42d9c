package resto.db.maintenance;

import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Ordering;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.SortedMap;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.RestoException;
import resto.RestoProperties;
import resto.Version;
import resto.caller.TerminalSessionImpl;
import resto.core.RestoServiceLocator;
import resto.db.DbVendor;
import resto.db.EntityManager;
import resto.db.XMLConverter;
import resto.db.maintenance.backup.DatabaseBackupPart;
import resto.db.maintenance.backup.DatabaseBackupType;
import resto.db.maintenance.backup.MultiPartDatabaseBackup;
import resto.db.maintenance.backup.settings.IncrementalBackupState;
import resto.db.mssql.SQLServerConnectionProperties;
import resto.db.mssql.SqlBackupHelper;
import resto.db.mssql.SqlServerHelper;
import resto.front.CafeSetup;
import resto.utils.DateUtils;
import resto.utils.FileUtil;
import resto.utils.log4j.RestoLogger;

public class DbBackupCreator {

    private static final RestoLogger LOG = RestoLogger.getLogger();

    private static final String BACKUP_FILE_EXTENSION = ".bak";

    private static final String BACKUP_COMPRESSED_FILE_EXTENSION = ".bak.gz";

    private static final String BACKUP_XML_FILE_EXTENSION = ".xml";

    private final DatabaseBackupType actualBackupType;

    /** Соединение для выполнения резервного копирования.
     */
    private final Connection connection;

    private final BackupMode backupMode;

    @Nullable
    private final IncrementalBackupState backupState;

    /**
     * Файл резервной копии.
     * Имя файла в формате <имя базы>.bak
     * Файл находится в каталоге:
     *  - если нет предыдущей резервной копии, дирректория недоступна или бэкап полный, то создается новая папка для бэкапа.
     *  - иначе папка остается прежней.
     */
    private final File backupFile;
    /**
     * В эту дирректорию будет сохранен бэкап.
     */
    private final File backupDirectory;
    private final boolean previousBackupDirectoryExists;

    public DbBackupCreator(
            DatabaseBackupType backupType,
            BackupMode backupMode,
            @Nullable BackupSettings backupSettings,
            @NotNull Connection connection) {
        this.connection = connection;
        this.backupMode = backupMode;
        this.backupState = backupSettings != null ? backupSettings.getBackupState() : null;
        this.previousBackupDirectoryExists =
                backupState != null && backupState.getBackupDirectory() != null && backupState.getBackupDirectory().exists();
        // TODO информировать клиента о том что было создано полное резервное копирование.
        this.actualBackupType = this.previousBackupDirectoryExists ? backupType : DatabaseBackupType.DATABASE;
        // Only a non-full backup whose previous directory still exists reuses that directory;
        // every full backup starts a fresh timestamped directory, which later lets the old one be
        // compressed.
        this.backupDirectory = actualBackupType != DatabaseBackupType.DATABASE && previousBackupDirectoryExists
                ? backupState.getBackupDirectory()
                : getNewBackupDirectory(getBackupsRootDirectory(this.backupMode));
        // The uncompressed file is always named after the user database, so each backup directory
        // holds at most one .bak, one .bak.gz and one .xml.
        this.backupFile = new File(this.backupDirectory, getBackupFileName(false));
    }

    /**
     * Возвращает базовый каталог для хранения бэкапов
     */
    @NotNull
    public static File getBackupsRootDirectory(BackupMode mode) {
        final String rootPath = RestoServiceLocator.get(RestoProperties.class).getDbBackupPath();

        // An empty or null backup path is rejected rather than falling back to the working
        // directory.
        if(StringUtils.isEmpty(rootPath)) {
            throw RestoException.format("Backup path not specified");
        }
        // A null mode means the root itself; getBackupsList relies on this to scan backups stored
        // directly in the root.
        return mode != null ? new File(rootPath, mode.name()) : new File(rootPath);
    }

    /**
     * Формирует путь к дирректории для создания нового бэкапа.
     */
    @NotNull
    public static File getNewBackupDirectory(@NotNull File backupsRootDir) {
        // The timestamp becomes the directory name, so two backups started within the same
        // timestamp resolution share one directory.
        final String fileSuffix = DateUtils.FILETIMESTAMP_FORMAT.format(new Date());
        File file;
        try {
            final String fileName = backupsRootDir.getCanonicalPath() + File.separator + fileSuffix;
            file = new File(fileName);
        }catch (IOException ioexc) {
            throw RestoException.wrap(ioexc).format("Internal error");
        }

        return file;
    }

    /**
     * Выполняет резервное копирования базы данных с параметрами, указанными в момент создания объекта.
     * Не использует отдельную сессию, т.к. предполагается использование в контексте уже созданной сессии.
     *
     * @throws IOException Если произошла ошибка ввод-вывода
     */
    public void performBackupInCurrentSession() throws IOException {

        // Резервное копирование выполняется только для MS SQL Server
        if(SqlServerHelper.getDbVendor() != DbVendor.MSSQL) {
            return ;
        }

        FileUtil.checkedMakeDir(backupDirectory);

        // выполним резервное копирование
        makeBackup();

        // Manual backups are compressed in place and the .bak is deleted, so only the compressed
        // copy goes to the copy path.
        if (backupMode == BackupMode.MANUAL) {
            // ручной бэкап сразу же сжимаем и копируем в copy_path
            copyToCopyPath(compressAndRemoveBackup(backupDirectory, backupFile, backupMode));
        } else {
            if (backupState != null) { //  настройки авторезервирования могут отсутствовать
                // Compression of the old directory must run before updateBackupState, while
                // backupState still points at the previous directory.
                tryCompressAndRemovePreviousBackup(backupMode);
                // обновим настройки в ДБ фронта
                updateBackupState();
            }

            // авто-бэкапы копируем в copy_path в сжатом виде после обновления настроек
            compressToCopyPath();
        }
    }

    /**
     * Выполняет резервное копирование базы данных с параметрами, указанными в момент создания объекта.
     */
    private void makeBackup() {

        if(SqlServerHelper.getDbVendor() != DbVendor.MSSQL) {
            return ;
        }

        final MultiPartDatabaseBackup databaseBackup = new MultiPartDatabaseBackup(backupFile);
        LOG.info(String.format("Backing up database to %s, backup type: %s", backupFile.getAbsolutePath(), actualBackupType));
        databaseBackup.backup(backupMode, actualBackupType,
                              SQLServerConnectionProperties.getInstance().getUserDbName(),
                              connection);
    }

    /**
     * Пытается сжать предыдущую резервную копию, если она находится в другой дирректории.
     * Ошибки сжатия только логируются.
     */
    private void tryCompressAndRemovePreviousBackup(BackupMode backupMode) {
        // Nothing is compressed when the new backup reuses the previous directory, because that
        // .bak is still being appended to.
        if (previousBackupDirectoryExists && !backupDirectory.equals(backupState.getBackupDirectory())) {
            File oldBackupDir = backupState.getBackupDirectory();
            File oldBackupFile = new File(oldBackupDir, getBackupFileName(false));
            try {
                compressAndRemoveBackup(oldBackupDir, oldBackupFile, backupMode);
            } catch (Throwable tt) {
                LOG.error.format(tt, "Unable to compress backup %s", oldBackupFile.getAbsolutePath());
            }
        }
    }

    /**
     * Обновление настроек авто-бэкапа: даты последнего бэкапа и пути к дирректории бэкапа.
     */
    private void updateBackupState() {
        EntityManager em = RestoServiceLocator.get(EntityManager.class);
        em.runTransacted(() -> {
            try {
                // updating() and update() bracket the state change so the new date and directory
                // are persisted together inside the transaction.
                CafeSetup.getCafe().updating();
                backupState.updateLastBackupDate(new Date(), actualBackupType);
                backupState.setBackupDirectoryPath(backupDirectory.getCanonicalPath());
                CafeSetup.getCafe().update();
            } catch (Exception exc) {
                throw RestoException.rethrow(exc);
            }
        });
    }

    /**
     * Копирует файл srcPath в дополнительную дирректорию для копий бэкапов
     *
     * @param srcPath путь к исходному файлу (ожидаем сжатый резервный файл)
     */
    private static void copyToCopyPath(@Nullable String srcPath) {
        // Both a configured copy path and an existing compressed file are required; copy failures
        // are only logged so the main backup still counts as done.
        if (RestoServiceLocator.get(RestoProperties.class).getDbBackupCopyPath() != null && srcPath != null) {
            try {
                File destFile = getFileInCopyPath(srcPath);
                FileUtil.checkedMakeDir(destFile.getParentFile());

                FileUtils.copyFile(new File(srcPath), destFile);
            } catch (Throwable tt) {
                LOG.warn.format(tt, "Unable to create copy of backup file");
            }
        }
    }

    /**
     * Проверяет заданную конфигурационным файлом настройку пути копии бэкапа.
     * Если данный путь задан - то сжимает созданный файл бэкапа в него
     */
    private void compressToCopyPath() {
        if (RestoServiceLocator.get(RestoProperties.class).getDbBackupCopyPath() != null) {
            try {
                // дирректория бэкапа в дополнительном пути
                File destinationDirectory = getFileInCopyPath(backupFile.getParentFile().getCanonicalPath());
                FileUtil.checkedMakeDir(destinationDirectory); // MKDIR -p

                // сжимаем файл в новое место, исходный backupFile не удаляем
                compressBackup(destinationDirectory, backupFile);
            } catch (Throwable tt) {
                LOG.warn.format(tt, "Unable to compress backup file");
            }
        }
    }

    /**
     * Формирует путь к файлу в дополнительной дирректории для бэкапа.
     *
     * @param initialPath содержит путь дирректории из которой будет взято корневое имя дирректории бэкапов.
     */
    private static File getFileInCopyPath(String initialPath) {
        RestoProperties restoProperties = RestoServiceLocator.get(RestoProperties.class);
        // This is plain text replacement, so the backup root must appear literally in the
        // canonical path; a root given in a different form leaves the path unchanged.
        return new File(initialPath.replace(
            Objects.requireNonNull(restoProperties.getDbBackupPath()),
            Objects.requireNonNull(restoProperties.getDbBackupCopyPath())
        ));
    }

    /**
     * Сжимает файл бэкапа и удаляет его, с записью в XML-файл информации о создании данного бэкапа
     *
     * @param compressDestinationDirectory - дирректория с файлами резервного копирования
     * @param backupToCompress - файл резервной копии для сжатия
     * @return полное имя сжатого файла или null, если файла резервной копии не существует.
     */
    @Nullable
    private static String compressAndRemoveBackup(
            @NotNull File compressDestinationDirectory,
            @NotNull File backupToCompress,
            BackupMode backupMode) throws IOException {

        if (backupToCompress.exists()) { // пытаемся сжать файл резервного копирования
            LOG.info(String.format("Compressing backup %s to directory %s", backupToCompress, compressDestinationDirectory));

            // сжимаем файл
            String compressedFileName = compressBackup(compressDestinationDirectory, backupToCompress);

            // записываем инфо о бэкапе в XML-файл
            writeInfoToXML( compressDestinationDirectory.getCanonicalPath(), backupMode );

            // удаляем несжатый файл бэкапа
            if (!backupToCompress.delete()) {
                LOG.warn.format("Failed to delete uncompressed backup file %s", backupToCompress.getAbsolutePath());
            }

            LOG.info(String.format("Backup has been compressed to %s", compressedFileName));
            return compressedFileName;
        } else {
            // A missing file is logged and returned as null, which copyToCopyPath treats as
            // nothing to copy.
            LOG.warn.format("Previous backup not found and had not been compressed.");
            return null;
        }
    }

    private static String compressBackup(File destinationDirectory, File backupFile) throws IOException {
        // сжимаем файл бэкапа в дирректорию destinationDirectory:
        String  compressedFilePath = destinationDirectory.getCanonicalPath() + File.separator + getBackupFileName(true);
        // The source .bak is left in place here; only compressAndRemoveBackup deletes it.
        FileUtil.createGZipFile(backupFile.getCanonicalPath(), compressedFilePath);
        return compressedFilePath;
    }

    /**
     * Пишет информацию о файле бэкапа в XML-файл при сжатии
     *
     * @param compressDirectory - путь к дирректории со сжатым бэкапом
     * @param backupMode        - режим бэкапа.
     *
     * @throws FileNotFoundException если не удалось создать XML-файл
     */
    private static void writeInfoToXML(String compressDirectory, BackupMode backupMode) throws FileNotFoundException {
        File currentBackupFile = new File(compressDirectory + File.separator + getBackupFileName(false)); // ищем .bak файл
        if (!currentBackupFile.exists()) { // если файла .bak не найдено, значит xml файл создавать не нужно.
            return;
        }

        // размер берется от несжатого .bak файла
        Long backupFileSize = currentBackupFile.length();

        DBBackupInfo backupInfo = new DBBackupInfo(
                compressDirectory + File.separator + getBackupFileName(true), //полное имя сжатого файла
                new Date(),
                backupMode,
                backupFileSize,
                backupMode == BackupMode.AUTOMATIC ? null : TerminalSessionImpl.getUserSafe()); //текущий юзер
        backupInfo.setSystemVersion(Version.getCurrentVersion().getFullVersion());

        // записываем информацию в xml-файл.
        String xmlFileName = compressDirectory + File.separator + getXmlFileName();
        // Failing to create the file throws to the caller, but write errors after opening are only
        // logged, so a partial XML may remain.
        FileOutputStream stream = new FileOutputStream(xmlFileName);
        try {
            stream.write(XMLConverter.INSTANCE.getXml(DBBackupInfo.class, backupInfo).getBytes());
        } catch (Throwable tt) {
            LOG.error.format(tt, "Can't write xml information about backup to %s", xmlFileName);
        } finally {
            try {
                stream.close();
            } catch (IOException ex) {
                LOG.warn.format(ex, "Cannot close stream");
            }
        }
    }

    /**
     * Возвращает имя файла БД для бэкапов
     * @return Имя файла бэкапа без расширения
     */
    private static String getBackupBaseFileName() {
        return SQLServerConnectionProperties.getInstance().getUserDbName();
    }

    /**
     * Возвращает имя файла с бэкапом
     * @param compressed true - возвращается имя сжатого файла, иначе - як есть.
     * @return Имя файла бэкапа базы данных
     */
    private static String getBackupFileName(boolean compressed) {
        return getBackupBaseFileName() + (compressed ? BACKUP_COMPRESSED_FILE_EXTENSION : BACKUP_FILE_EXTENSION);
    }

    /**
     * Возвращает имя xml-файла с информацией о резервной копии
     * @return Имя xml-файла с информацией о копии
     */
    private static String getXmlFileName() {
        return getBackupBaseFileName() + BACKUP_XML_FILE_EXTENSION;
    }

    /**
     * Удаляет старые бэкапы из числа AUTOMATIC сверх заданного в настройках количества
     */
    public static void removeOldBackups() {
        LOG.info("Removing old backups");

        BackupSettings backupSettings = SqlBackupHelper.getBackupSettings();
        if (backupSettings == null) {
            LOG.info("Backup settings are not loaded, cannot remove old backups");
            return;
        }

        // Root-directory backups are read as well, so the type filter below keeps only entries
        // whose recorded mode is AUTOMATIC.
        Map<String, DBBackupInfo> backupsMap = getBackupsList(Collections.singleton(BackupMode.AUTOMATIC));
        List<DBBackupInfo> infoList = new ArrayList<>();
        for(Map.Entry<String, DBBackupInfo> entry : backupsMap.entrySet()) {
            DBBackupInfo info = entry.getValue();
            if (info.getType() == BackupMode.AUTOMATIC) {
                infoList.add(info);
            }
        }
        // Oldest first with undated entries leading, so backups without a date are the first to be
        // removed.
        infoList.sort((o1, o2) -> Ordering.natural().nullsFirst().compare(o1.getDate(), o2.getDate()));
        int remaining = infoList.size();
        for(DBBackupInfo tInfo : infoList) {
            remaining--;
            // With 7 backups and a limit of 5, remaining takes values 6, 5, 4, ... and the two
            // oldest are removed, keeping the newest five.
            if (remaining >= backupSettings.getNumberOfBackups()) {
                // For entries loaded from XML the file name is the .bak.gz path;
                // removeBackupInternal deletes its sibling XML and the directory.
                removeBackupInternal(tInfo.getFileName());
            }
        }
    }

    /**
     * Возвращает список бэкапов.
     * @param backupModes набор режимов для бэкапов для которых необходимо получить список. Не может быть null.
     * @return карта бэкапов. Может содержать в себе частично считанные данные.
     */
    public static Map<String, DBBackupInfo> getBackupsList(Collection<BackupMode> backupModes) {
        SortedMap<String, DBBackupInfo> map = Maps.newTreeMap();
        backupModes = new ArrayList<>(backupModes);
        // Null stands for the backup root itself, added to a copy so the caller's collection is
        // not modified.
        backupModes.add(null);
        for(BackupMode backupMode : backupModes) { //цикл по типам бэкапов: переданные режимы и null (т.е., в корневой папке)
            // TODO возможно, необходимо обрабатывать подпапки (обработка в getBackupsRootDirectory)

            File dir = getBackupsRootDirectory(backupMode);
            FileUtil.checkedMakeDir(dir);
            if(!dir.isDirectory()) {
                continue;
            }
            File[] oldBackupFiles = dir.listFiles();
            Collection<File> oldBackups = oldBackupFiles == null ? new ArrayList<>() : Lists.newArrayList(oldBackupFiles);
            // The directory itself is also checked, to pick up a backup stored directly in it
            // rather than in a timestamped subdirectory.
            oldBackups.add(dir);
            for (File oldBackup : oldBackups) {
                File infoFile = new File(oldBackup, getXmlFileName());
                File backupFile = new File(oldBackup, getBackupFileName(false));
                if (infoFile.exists()) {
                    try {
                        DBBackupInfo info = XMLConverter.INSTANCE.fromXmlString(DBBackupInfo.class, FileUtil.getFileContents(infoFile));
                        // Keys are canonical directory paths for XML entries but .bak file paths
                        // for entries without XML, so one backup cannot appear under both.
                        map.put(oldBackup.getCanonicalPath(), info);
                    } catch (Exception exc) {
                        LOG.error.format(exc, "Can't read backup info file %s", infoFile.getAbsolutePath());
                    }
                } else {
                    if (backupFile.exists()) {
                        String path = backupFile.getAbsolutePath();
                        // соберем существующие бэкапы без xml-файла в список
                        try {
                            MultiPartDatabaseBackup databaseBackup = new MultiPartDatabaseBackup(backupFile);
                            List<DatabaseBackupPart> parts = databaseBackup.getBackupParts();

                            // A backup with no parts is skipped; otherwise its date comes from the
                            // last part and its mode is assumed AUTOMATIC.
                            if (!parts.isEmpty()) {
                                map.put(path, new DBBackupInfo(
                                    path,
                                    Iterables.getLast(parts).getDate(),
                                    BackupMode.AUTOMATIC,
                                    backupFile.length(),
                                    null));
                            }
                        } catch (Exception exc) {
                            LOG.error.format(exc, "Can't read backup info file %s", path);
                        }
                    }
                }
            }
        }
        return map;
    }

    /**
     * Удаляет файл бэкапа вместе с сопроводительным xml-файлом и родительской дирректорией,
     * если файл существует.
     *
     * @param fileName имя файла.
     */
    public static void removeBackupInternal(String fileName) {
        File backupFile = new File(fileName);
        // Directories and missing paths are ignored, so this never deletes a whole tree by
        // mistake.
        if (backupFile.exists() && backupFile.isFile()) {
            try {
                File parentDir = backupFile.getParentFile();
                File xmlFile = new File(parentDir.getCanonicalPath() + File.separator + getXmlFileName());
                deleteFileOrDir(xmlFile);
                deleteFileOrDir(backupFile);
                // File.delete removes only an empty directory, so the parent survives if other
                // files remain in it.
                deleteFileOrDir(parentDir);
            } catch (Exception ex) {
                LOG.warn.format(ex,  "Error removing backup file %s", backupFile);
            }
        }
    }

    /**
     * Удаляет файл или директорию.
     * @param xmlFile файл или дирректория к удалению.
     */
    private static void deleteFileOrDir(File xmlFile) {
        String name = xmlFile.isDirectory() ? "directory" : "file";
        if (LOG.isInfoEnabled()) {
            LOG.info("Deleting " + name + " " + xmlFile.getAbsolutePath());
        }
        // Failure is only logged; callers continue regardless.
        boolean result = xmlFile.delete();
        if (!result) {
            LOG.warn.format("Failed to delete %s: %s", name, xmlFile.getAbsolutePath());
        }
    }

}
