package resto.db.maintenance;

import resto.db.DataClass;

/**
 * Stored by name, so renaming a constant changes how existing records read back.
 */
@DataClass
public enum DBMaintenanceTaskType {
    BACKUP, // Задача бэкапа базы данных
    REBUILDINDEX, // Задача перестроения индексов
    RESTART, // Задача перезагрузки базы данных
    CLEARLOG, // Задача очистки лог файла
    CLEARDB, // Задача очистки базы данных
    CLEAREVENTS, // Задача очистки событий
    CLEARSAVEDIMAGE, // Задача очистки сохранённых изображений
    SHRINKDATABASE, // Задача сжатия базы данных (Shrink)
    /**
     * Means no maintenance task is running right now.
     */
    NOTHING // Задачи нет
}
