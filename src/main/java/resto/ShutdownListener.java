package resto;

/**
 * Слушатель остановки сервера.
 */
public interface ShutdownListener {

    /**
     * Called when the server stops; takes no arguments, returns nothing.
     */
    void onShutdown();
}
