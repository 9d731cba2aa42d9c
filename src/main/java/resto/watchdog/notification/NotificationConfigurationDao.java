/*
 * Keeps the notification configuration in the database and mirrors it to an XML backup file under
 * the server home, so it can still be read when the database read fails. update writes the entity
 * in a transaction and then rewrites the backup file. load reads the singleton in a transaction
 * and returns a deep clone, and it falls back to parsing the backup file on any exception. Both
 * methods must be called outside an executor context, and file reads and writes are serialized on
 * one static lock.
 */
package resto.watchdog.notification;

import java.io.File;

import org.jetbrains.annotations.NotNull;

import resto.core.EntityUtil;
import resto.core.RestoExecutor;
import resto.core.RestoServiceLocator;
import resto.core.SystemEnvironment;
import resto.db.ByValue;
import resto.db.EntityManager;
import resto.db.XMLConverter;
import resto.utils.FileUtil;
import resto.utils.log4j.RestoLogger;

/**
 * Сервис для управления настройками рассыльщика.
 */
public class NotificationConfigurationDao {

    private static final RestoLogger LOG = RestoLogger.getLogger();

    /**
     * The lock is static, so instances with different file names still serialize their file access
     * against each other.
     */
    private static final Object CONFIG_BACKUP_LOCK = new Object();

    /** Имя файла, где хранится бэкап конфигурации  */
    private final String backupFileName;

    private final EntityManager entityManager;

    public NotificationConfigurationDao(@NotNull String backupFileName, @NotNull EntityManager entityManager) {
        this.backupFileName = backupFileName;
        this.entityManager = entityManager;
    }

    /**
     * Сохраняет изменения в конфигурации.
     * Выполняет сохранение вне контекстов.
     * @param configuration изменяемая сущность. обновленное значение после обновления.
     */
    public void update(@NotNull ByValue<NotificationConfiguration> configuration) {
        // This check runs before the transaction, so a call from inside a context fails before
        // anything is written.
        RestoServiceLocator.get(RestoExecutor.class).assertNotInsideContext();

        EntityManager em = RestoServiceLocator.get(EntityManager.class);

        em.runTransacted(() -> {
            NotificationConfiguration updated = EntityUtil.updateEntity(configuration);
        });

        // The backup is written from the value passed in, after the transaction has run. A failure
        // to write it is only logged, so the database update stands even if the file is left
        // stale.
        try {
            saveToFile(configuration.value());
        } catch (Exception e) {
            LOG.error.format(e, "Cannot save configuration to file: %s", backupFileName);
        }
    }

    /**
     * Возвращает текущую конфигурацию уведомлений.
     * Выполняет выборку вне контекстов.
     * @return конфигурация уведомлений.
     */
    public NotificationConfiguration load() {

        RestoServiceLocator.get(RestoExecutor.class).assertNotInsideContext();

        try {
            // Пытаемся прочитать настройки из БД.
            return entityManager.callTransacted(() -> {
                    NotificationConfiguration config = entityManager.getSingleton(NotificationConfiguration.class);
                    // Инициализируем настройки внутри транзакции перед клонированием
                    EntityUtil.ensureInitialized(config);
                    return EntityUtil.deepClone(config);
                });
        } catch (Exception e) {
            // Если не получилось, пробуем прочитать настройки из файла.
            LOG.error.format(e, "Cannot load configuration from database");
            // Within this class only update writes the file, so this returns the configuration as
            // of the last successful backup.
            return loadFromFile();
        }
    }

    /**
     * Файл бэкапа настроек.
     */
    private File getBackupFile() {
        SystemEnvironment environment = RestoServiceLocator.get(SystemEnvironment.class);
        // The path is resolved on every call against the current server home.
        return FileUtil.resolvePath(environment.getRestoServerHome(), backupFileName);
    }

    /**
     * Сохраняем конфигурацию в файл.
     */
    private void saveToFile(NotificationConfiguration configuration) {
        // Serialization runs outside the lock; only the file write is held under it.
        String xml = XMLConverter.INSTANCE.getXml(NotificationConfiguration.class, configuration);
        synchronized (CONFIG_BACKUP_LOCK) {
            FileUtil.putFileContents(getBackupFile(), xml);
        }
    }
    private NotificationConfiguration loadFromFile() {
        String configXml;
        synchronized (CONFIG_BACKUP_LOCK) {
            configXml = FileUtil.getFileContents(getBackupFile());
        }
        // Parsing works on the string already read, so it too runs outside the lock.
        return XMLConverter.INSTANCE.fromXmlString(NotificationConfiguration.class, configXml);
    }
}
