package resto.localization;

import java.util.Locale;
import java.util.ResourceBundle;

import org.springframework.context.support.ResourceBundleMessageSource;

/**
 * Источник сообщений сервера: наборы resources/RestoServerErrors, RestoServerResources и
 * RestoDbSetupResources из classpath.
 */
public class ResxMessageSource extends ResourceBundleMessageSource {

    /**
     * Order matters: a code found in several bundles is taken from the earliest basename in this
     * list.
     */
    public static final String[] BASENAMES = {
            "resources/RestoServerErrors",
            "resources/RestoServerResources",
            "resources/RestoDbSetupResources"
    };

    public ResxMessageSource() {
        setBasenames(BASENAMES);
        // Bundle files are read as UTF-8, so they can hold non-Latin text directly.
        setDefaultEncoding("UTF-8");
        // Без своего набора берётся основной (английский), а не набор локали JVM.
        setFallbackToSystemLocale(false);
    }

    /**
     * Открыт для {@link FuzzyLocaleDetector}, который читает набор напрямую.
     */
    @Override
    public ResourceBundle doGetBundle(String basename, Locale locale) {
        // Only widens the protected base method to public; lookup and caching stay those of the
        // base class.
        return super.doGetBundle(basename, locale);
    }
}
