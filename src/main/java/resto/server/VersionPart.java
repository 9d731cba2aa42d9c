package resto.server;

/**
 * Части версии
 */
public enum VersionPart {
    /**
     * Мажорная версия
     */
    MAJOR(1),

    /**
     * Минорная версия
     */
    MINOR(2),

    /**
     * Дополнительная часть (номер сборки)
     */
    BUILD(3),

    /**
     * Ревизия
     */
    REVISION(4),

    /**
     * Временная метка
     */
    TIMESTAMP(5);

    /**
     * Возвращает индекс части версии
     */
    public int getIndex() {
        return index;
    }

    /**
     * Indexes are 1-based, in order from MAJOR(1) to TIMESTAMP(5).
     */
    int index;

    VersionPart(int index) {
        this.index = index;
    }
}
