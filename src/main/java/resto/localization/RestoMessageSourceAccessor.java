package resto.localization;

import java.util.Locale;

import org.springframework.context.MessageSource;
import org.springframework.context.support.MessageSourceAccessor;

/**
 * Доступ к сообщениям сервера в текущей локали потока; без неё — в локали по умолчанию.
 */
public class RestoMessageSourceAccessor extends MessageSourceAccessor {

    private final LocaleAccessor defaultLocaleAccessor;

    /**
     * Never cleared here, so a pooled thread keeps its locale until it is set again.
     */
    private final ThreadLocal<Locale> currentLocale = new ThreadLocal<>();

    /**
     * volatile because one value is shared by all threads, unlike the per-thread locale.
     */
    private volatile String currentLocaleVariant = "";

    public RestoMessageSourceAccessor(MessageSource messageSource, LocaleAccessor defaultLocaleAccessor) {
        super(messageSource);
        this.defaultLocaleAccessor = defaultLocaleAccessor;
    }

    public LocaleAccessor getDefaultLocaleAccessor() {
        return defaultLocaleAccessor;
    }

    /**
     * Задаёт локаль сообщений для текущего потока.
     */
    public void setCurrentLocale(Locale locale) {
        currentLocale.set(locale);
    }

    /**
     * Задаёт вариант локали (пустая строка — без варианта) для всех потоков.
     */
    public void setCurrentLocaleVariant(String variant) {
        currentLocaleVariant = variant;
    }

    @Override
    public Locale getDefaultLocale() {
        Locale locale = currentLocale.get();
        if (locale == null) {
            locale = defaultLocaleAccessor.getLocale();
        }
        final String variant = currentLocaleVariant;
        // The variant replaces any variant of the base locale. For example, ru_RU with variant X
        // gives ru_RU_X.
        return variant.isEmpty() ? locale : new Locale(locale.getLanguage(), locale.getCountry(), variant);
    }
}
