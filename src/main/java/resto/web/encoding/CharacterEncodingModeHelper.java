package resto.web.encoding;

import javax.servlet.http.HttpServletRequest;

import org.jetbrains.annotations.NotNull;

/**
 * Режим сквозной передачи кодировки: атрибут запроса, при котором параметры не перекодируются.
 */
public final class CharacterEncodingModeHelper {

    /**
     * Атрибут запроса, включающий сквозную передачу параметров без перекодирования.
     */
    public static final String PASSTHROUGH_ATTRIBUTE = CharacterEncodingModeHelper.class.getName() + ".passthrough";

    private CharacterEncodingModeHelper() {
    }

    public static void dropPassthoughCharacterEncodingMode(@NotNull HttpServletRequest request) {
        request.removeAttribute(PASSTHROUGH_ATTRIBUTE);
    }

    /**
     * Обёртка, перекодирующая параметры POST-запроса, пока не включён сквозной режим.
     */
    @NotNull
    public static HttpServletRequest createRequestWrapper(@NotNull HttpServletRequest request) {
        return new SimpleCharacterEncodingWrapper(request) {
            @Override
            protected boolean isPostMethodRecodeNeeded() {
                // Read on every call, so setting the attribute mid-request stops recoding for
                // later parameter reads; any non-null value counts.
                return getAttribute(PASSTHROUGH_ATTRIBUTE) == null;
            }
        };
    }

    /**
     * Сбрасывает режим, заданный при обработке запроса.
     */
    public static void cleanupRequestWrapper(@NotNull HttpServletRequest request) {
        // After removal, later reads through the wrapper recode again.
        dropPassthoughCharacterEncodingMode(request);
    }
}
