package resto.config;

/**
 * Компонент сервера: все бины этого типа инициализируются при старте после загрузки данных.
 */
public interface ServerComponent {
    /**
     * Вызывается при инициализации сервера.
     */
    void initialize();
}
