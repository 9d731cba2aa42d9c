package resto.db;

/**
 * Разрешает ссылки сущностей текущей терминальной сессии.
 */
public interface TerminalSessionReferencesResolver {

    /**
     * Takes no arguments: works on whatever session is current when called.
     */
    void resolveCurrentSessionReferences();
}
