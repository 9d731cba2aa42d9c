package resto.localization;

import org.jetbrains.annotations.Nullable;
import org.springframework.context.NoSuchMessageException;

/**
 * Сообщения по строковому коду в текущей локали.
 */
public class MessageSourceAdapter {

    private final RestoMessageSourceAccessor accessor;

    public MessageSourceAdapter(RestoMessageSourceAccessor accessor) {
        this.accessor = accessor;
    }

    /**
     * @throws NoSuchMessageException если сообщения с таким кодом нет
     */
    public String getMessage(String code) {
        return accessor.getMessage(code);
    }

    /**
     * @return сообщение или null, если его нет
     */
    @Nullable
    public String tryGetMessage(String code) {
        // With a null default, the accessor returns null instead of throwing. The cast selects the
        // overload that takes a default message.
        return accessor.getMessage(code, (String) null);
    }
}
