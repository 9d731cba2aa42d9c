package resto.localization;

import org.jetbrains.annotations.NotNull;

/**
 * Ключ сообщения, заданный строкой (для идентификаторов, вычисляемых во время работы).
 */
public class LocalizedMessagesImpl implements LocalizedMessages {

    @NotNull
    private final String resId;

    public LocalizedMessagesImpl(@NotNull String resId) {
        this.resId = resId;
    }

    @Override
    public String getResId() {
        return resId;
    }

    @Override
    public String toString() {
        // Returns the bare id, so logging a key shows its resource id.
        return resId;
    }
}
