package resto.core;

import java.io.File;

import org.jetbrains.annotations.NotNull;

import resto.db.Guid;

/**
 * Окружение запущенного экземпляра сервера: его идентификатор и домашний каталог.
 */
public interface SystemEnvironment {

    /** Идентификатор экземпляра сервера, новый при каждом запуске. */
    @NotNull
    Guid getInstanceId();

    /** Домашний каталог сервера. */
    @NotNull
    String getRestoServerHome();

    /** Файл по пути относительно домашнего каталога (абсолютный путь берётся как есть). */
    @NotNull
    File getRestoHomeFile(@NotNull String path);

    /** Создаёт каталог (вместе с родительскими) по пути относительно домашнего каталога. */
    @NotNull
    File makeRestoHomeDir(@NotNull String path);
}
