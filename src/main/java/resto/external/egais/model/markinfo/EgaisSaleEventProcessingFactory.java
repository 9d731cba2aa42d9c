package resto.external.egais.model.markinfo;

import org.jetbrains.annotations.NotNull;

/**
 * Handles sale events for one source per call; the id must be non-null.
 */
public interface EgaisSaleEventProcessingFactory {
    /**
     * Обрабатывает все события продажи
     * @param sourceRarId фсрар источника событий
     */
    void processAll(@NotNull String sourceRarId);
}
