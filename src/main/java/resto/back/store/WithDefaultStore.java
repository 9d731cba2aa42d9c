package resto.back.store;

/**
 * Интерфейс документа, имеющего поле "склад по умолчанию".
 */
public interface WithDefaultStore {
    /**
     * Возвращет склад, используемый для документа по умолчанию.
     * @return склад, используемый для документа по умолчанию.
     */
    Store getDefaultStore();
}
