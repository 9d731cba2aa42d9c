package resto.customization;

/**
 * Сведения о редакции продукта, с которой работает сервер.
 */
public interface EditionInfoProvider {

    /** Идентификатор текущей редакции. */
    String getEdition();

    /**
     * Whether the current edition, as returned by getEdition, is the chain edition.
     */
    boolean isCurrentEditionChain();
}
