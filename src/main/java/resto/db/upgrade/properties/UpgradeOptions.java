package resto.db.upgrade.properties;

/**
 * Параметры ускоренного обновления таблицы скриптом.
 */
public class UpgradeOptions {

    /** Удалять ли необязательные индексы таблицы на время скрипта. */
    private final boolean dropIndexes;
    /** Восстанавливать ли удалённые индексы после скрипта. */
    private final boolean restoreIndexes;
    /** Изменение индексов и скрипт - в одной транзакции. */
    private final boolean singleTransaction;
    /** Наибольший fill factor таблицы PostgreSQL на время обновления. */
    private final int maxFillFactor;

    /**
     * Immutable holder. Values are kept as given, so maxFillFactor is not range-checked here.
     */
    public UpgradeOptions(boolean dropIndexes, boolean restoreIndexes, boolean singleTransaction, int maxFillFactor) {
        this.dropIndexes = dropIndexes;
        this.restoreIndexes = restoreIndexes;
        this.singleTransaction = singleTransaction;
        this.maxFillFactor = maxFillFactor;
    }

    public boolean isDropIndexes() {
        return dropIndexes;
    }

    public boolean isRestoreIndexes() {
        return restoreIndexes;
    }

    public boolean isSingleTransaction() {
        return singleTransaction;
    }

    public int getMaxFillFactor() {
        return maxFillFactor;
    }

    /**
     * For the defaults this prints {dropIndexes=true, restoreIndexes=true, singleTransaction=true,
     * maxFillFactor=100}.
     */
    @Override
    public String toString() {
        return String.format("{dropIndexes=%s, restoreIndexes=%s, singleTransaction=%s, maxFillFactor=%d}",
                dropIndexes, restoreIndexes, singleTransaction, maxFillFactor);
    }
}
