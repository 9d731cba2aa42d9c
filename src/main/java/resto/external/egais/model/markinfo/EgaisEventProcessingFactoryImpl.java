package resto.external.egais.model.markinfo;

import org.jetbrains.annotations.NotNull;

import resto.RestoException;

/**
 * Обработка событий вскрытия и продажи ЕГАИС. Событий ЕГАИС (реализаций {@link EgaisEventBase}) в этой сборке нет,
 * поэтому обработка завершается ошибкой.
 */
public class EgaisEventProcessingFactoryImpl implements EgaisUnsealEventProcessingFactory, EgaisSaleEventProcessingFactory {

    @Override
    public void processAll(@NotNull String sourceRarId) {
        // Both unseal and sale processing go through this method, so either kind always fails.
        throw RestoException.format("EGAIS events processing is not available in this build (FSRAR ID %s)", sourceRarId);
    }
}
