package resto.front.processing;

import org.jetbrains.annotations.NotNull;

import resto.validate.ValidationInfo;

/**
 * Общие для частично проводимых документов проверка и подготовка копии.
 */
public final class PartiallyProcessableDocumentUtil {

    private PartiallyProcessableDocumentUtil() {
    }

    /**
     * Документ, привязанный к смене, создаётся только автоматически.
     */
    public static void validate(@NotNull PartiallyProcessableDocument<?, ?> document, @NotNull ValidationInfo info) {
        // Only a session combined with not being automatic is an error. A manual document without
        // a session passes, and so does an automatic one with or without a session.
        if (document.getSessionId() != null && !document.isAutomatic()) {
            info.error(String.format("Document %s is bound to session %s but is not automatic",
                    document.getDocumentNumber(), document.getSessionId()));
        }
    }

    /**
     * Копия документа - ручной документ, не привязанный к смене.
     */
    @NotNull
    public static <T extends PartiallyProcessableDocument<?, ?>> T fillDocumentForDuplication(@NotNull T document) {
        // Clearing both keeps the copy valid under validate(). The document passed in is changed
        // and returned, not copied.
        document.setAutomatic(false);
        document.setSessionId(null);
        return document;
    }
}
