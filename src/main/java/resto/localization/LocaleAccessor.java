package resto.localization;

import java.util.Locale;

/**
 * Источник локали по умолчанию для сообщений сервера.
 */
public interface LocaleAccessor {

    /**
     * Локаль JVM; проверять ей нечего.
     */
    LocaleAccessor DEFAULT_LOCALE_ACCESSOR = new LocaleAccessor() {
        @Override
        public void checkLocale() {
        }

        @Override
        public Locale getLocale() {
            // Read on every call, so a later Locale.setDefault takes effect.
            return Locale.getDefault();
        }
    };

    /**
     * Проверяет, что локаль пригодна для работы; иначе бросает исключение.
     */
    void checkLocale();

    Locale getLocale();
}
