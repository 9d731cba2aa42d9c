package resto.licensing;

import java.io.File;
import java.util.Iterator;

import org.jetbrains.annotations.Nullable;

/**
 * Позволяет получить доступ к хранилищу лицензионной информации
 */
public interface ILicenseInformationAccessor {
    /**
     * Пытается распарсить и вернуть лицензионные данные из заданного массива данных.
     * @param cls класс лицензионных данных
     * @param data бинарные данные
     */
    @Nullable
    <T> T tryParseData(Class<? extends T> cls, byte[] data);

    /**
     * Пытается распарсить и вернуть лицензионные данные из заданного файла.
     * @param cls класс лицензионных данных
     * @param file данные в виде файла
     */
    @Nullable
    <T> T tryParseFile(Class<? extends T> cls, File file);

    /**
     * Сохраняет лицензионные данные в заданный файл.
     */
    void save(File file, Object data);

    /**
     * Возвращает итератор по файлам, содержащим данные о лицензии.
     * @param directory директория, в которой находятся файлы
     * @param ext расширение искомых файлов (например, "dat")
     */
    Iterator<File> iterateLicenseFiles(File directory, String ext);
}
