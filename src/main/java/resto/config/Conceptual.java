package resto.config;

import org.jetbrains.annotations.Nullable;

/**
 * Интерфейс для объектов, которые являются концептивными.
 * Для получения/переустановки связанной концепции
 */
public interface Conceptual {

    /**
     * Возвращает концепцию, связанную с этим объектом. Объекты с {@code null}-концепцией являются
     * универсальным, независимо от какой-либо из концепций.
     */
    @Nullable
    Conception getConception();

    /**
     * Описание: {@link #getConception() getConception}
     */
    void setConception(@Nullable Conception concept);
}
