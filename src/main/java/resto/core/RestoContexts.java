package resto.core;

/**
 * Контексты работы сервера для {@link ServiceContext}.
 */
public final class RestoContexts {

    /** Все сущности загружены в память (режим кэша). */
    public static final String AEM = "AEM";

    /** Сущности читаются из базы (режим БД, см. {@link RestoServiceLocator#DB_MODE}). */
    public static final String NOT_AEM = "NOT_AEM";

    /**
     * Holds only the context names used in ServiceContext values. It has no instances.
     */
    private RestoContexts() {
    }
}
