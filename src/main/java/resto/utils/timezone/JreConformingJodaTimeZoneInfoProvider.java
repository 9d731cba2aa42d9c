/*
 * Supplies Joda-Time zones from compiled tzdata whose version matches the JRE's when that data is
 * on the classpath, and from Joda's bundled data otherwise. It records which version it ended up
 * using. The constructor picks the provider once, and every zone lookup is passed to it.
 */
package resto.utils.timezone;

import java.io.IOException;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.joda.time.DateTimeZone;
import org.joda.time.tz.Provider;
import org.joda.time.tz.ZoneInfoProvider;

import resto.utils.log4j.RestoLogger;

/**
 * Поставщик часовых поясов joda time, согласованный с JRE: если в classpath есть скомпилированные
 * данные tzdata той же версии, что и в JRE ({@value #TZDATA_RESOURCE_PREFIX}&lt;версия&gt;), берутся они,
 * иначе - данные, встроенные в joda time.
 */
class JreConformingJodaTimeZoneInfoProvider implements Provider {

    private static final RestoLogger LOG = RestoLogger.getLogger();

    static final String TZDATA_RESOURCE_PREFIX = "resto/utils/timezone/tzdata/";
    private static final String BUNDLED_TZDATA_RESOURCE = "org/joda/time/tz/data";

    @NotNull
    private final Provider provider;
    @NotNull
    private final String jodaTimeTzDataVersion;

    JreConformingJodaTimeZoneInfoProvider(@NotNull String jreTzDataVersion, @NotNull String bundledTzDataVersion) {
        Provider jreVersionProvider = null;
        // When the two versions are equal, the bundled data already matches the JRE, so no
        // versioned resource is tried.
        if (!jreTzDataVersion.equals(bundledTzDataVersion)) {
            try {
                jreVersionProvider = new ZoneInfoProvider(TZDATA_RESOURCE_PREFIX + jreTzDataVersion);
            } catch (IOException e) {
                LOG.debug.format("No joda time tzdata %s provided, using bundled %s", jreTzDataVersion, bundledTzDataVersion);
            }
        }
        try {
            // If the bundled data cannot be loaded there is nothing to fall back on, so
            // construction fails with IllegalStateException.
            this.provider = jreVersionProvider != null ? jreVersionProvider : new ZoneInfoProvider(BUNDLED_TZDATA_RESOURCE);
        } catch (IOException e) {
            throw new IllegalStateException("Cannot load bundled joda time tzdata", e);
        }
        // Example: JRE version X, bundled version Y; if the resource for X loaded, this reports X,
        // otherwise it reports Y.
        this.jodaTimeTzDataVersion = jreVersionProvider != null ? jreTzDataVersion : bundledTzDataVersion;
    }

    /** @return версия tzdata, из которой берутся часовые пояса */
    @NotNull
    public String getJodaTimeTzDataVersion() {
        return jodaTimeTzDataVersion;
    }

    @Override
    public DateTimeZone getZone(String id) {
        return provider.getZone(id);
    }

    @Override
    public Set<String> getAvailableIDs() {
        return provider.getAvailableIDs();
    }
}
