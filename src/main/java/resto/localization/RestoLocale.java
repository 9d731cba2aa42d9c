/*
 * Holds fixed lists of the server's supported and detectable locales and a check for Russian by
 * language code.
 */
package resto.localization;

import java.util.Collections;
import java.util.List;
import java.util.Locale;

import com.google.common.collect.ImmutableList;

/**
 * Локали, с которыми работает сервер.
 */
public final class RestoLocale {

    private static final Locale RU = new Locale("ru", "RU");

    /**
     * An immutable list, so callers of getSupportedLocales cannot change it.
     */
    private static final List<Locale> SUPPORTED_LOCALES = ImmutableList.of(Locale.US, RU);

    /**
     * Локали, у которых есть собственный набор RestoDbSetupResources; по нему угадывается локаль БД.
     */
    private static final List<Locale> DETECTABLE_LOCALES = Collections.singletonList(Locale.US);

    private RestoLocale() {
    }

    public static List<Locale> getSupportedLocales() {
        return SUPPORTED_LOCALES;
    }

    public static List<Locale> getDetectableLocales() {
        return DETECTABLE_LOCALES;
    }

    public static boolean isRussian(Locale locale) {
        // Only the language is compared, so ru with any country or none counts as Russian; null
        // does not.
        return locale != null && RU.getLanguage().equals(locale.getLanguage());
    }
}
