package resto.external.egais.model.markinfo;

import org.jetbrains.annotations.NotNull;

/**
 * Handles unseal events for one source per call; the id must be non-null.
 */
public interface EgaisUnsealEventProcessingFactory {
    /**
     * Обрабатывает все события вскрытия
     * @param sourceRarId фсрар источника событий
     */
    void processAll(@NotNull String sourceRarId);
}
