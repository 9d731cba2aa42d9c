/*
 * Guesses a database's locale from the full names of its system measure units when no locale is
 * stored. detect first requires the entity table, adding lastModifyNode when it is missing and
 * writes are allowed. It then collects the names and compares them, for each detectable locale,
 * with four unit names from that locale's RestoDbSetupResources bundle. The one locale with the
 * most matches is kept in detectedLocale; no match at all, or a tie at the top, throws
 * RestoException. getDetectedLocale gives a result only after detect has returned normally.
 */
package resto.localization;

import com.google.common.collect.HashMultimap;
import com.google.common.collect.Multimap;
import com.google.common.collect.Sets;

import java.sql.Connection;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.RestoException;
import resto.RestoProperties;
import resto.db.DBUtil;
import resto.db.upgrade.XMLEntity;
import resto.db.upgrade.XMLEntityDao;
import resto.db.upgrade.XMLValue;
import resto.utils.Pair;
import resto.utils.log4j.RestoLogger;

public class FuzzyLocaleDetector {

    private static final RestoLogger LOG = RestoLogger.getLogger();

    /**
     * Bundle keys of the four reference unit names. A bundle without one of them makes
     * ResourceBundle.getString throw MissingResourceException during detection.
     */
    private static final String LITER_PROPERTY = "DbSetup_measureUnitLt_full";
    private static final String KG_PROPERTY = "DbSetup_measureUnitKg_full";
    private static final String PORTION_PROPERTY = "DbSetup_measureUnitPortion_full";
    private static final String PIECE_PROPERTY = "DbSetup_measureUnitPieces_full";
    public static final String RESTO_DB_SETUP_PATH = "resources/RestoDbSetupResources";

    private final RestoProperties properties;

    /**
     * Stays null until detect settles on exactly one locale.
     */
    @Nullable
    private Locale detectedLocale = null;

    public FuzzyLocaleDetector(RestoProperties properties) {
        this.properties = properties;
    }

    public void detect(final Connection connection) {
        if (!DBUtil.tableExists(connection, "entity")) {
            throw RestoException.format("Could not find table 'entity'. Database is not initialized or corrupted");
        }
        if (!DBUtil.columnExists(connection, "entity", "lastModifyNode")) {
            // Adding the column changes the schema, so read-only mode stops here instead of
            // writing.
            if (!properties.isDbWriteEnabled()) {
                throw RestoException.format("Database needs upgrade but we are in read-only mode.");
            }
            LOG.info("Upgrading entities table...");
            DBUtil.createColumnIfNotExists(connection, "entity", "lastModifyNode", "uniqueidentifier NULL");
        }

        final XMLEntityDao xmlDao = new XMLEntityDao(connection, -1);
        final List<XMLEntity> measureUnitList = xmlDao.loadAll("MeasureUnit");

        // A set, so a name shared by several units counts only once.
        final Set<String> translations = new HashSet<>();

        for (final XMLEntity measureUnit : measureUnitList) {
            XMLValue systemProperty = measureUnit.tryGetProperty("system");
            if (systemProperty != null) {
                // Boolean.valueOf accepts "true" in any letter case and treats any other text,
                // including null, as false, so only units explicitly marked system contribute.
                boolean systemUnit = Boolean.valueOf(systemProperty.getText());
                if (systemUnit) {
                    XMLValue fullNameProperty = measureUnit.tryGetProperty("fullName");
                    if (fullNameProperty != null) {
                        final String fullName;
                        // An atomic fullName is used as it is, and a compound one contributes its
                        // non-null customValue. A unit with neither is skipped.
                        if (fullNameProperty.isAtomic()) {
                            fullName = fullNameProperty.getStringValue();
                        } else {
                            XMLValue customValueProperty = fullNameProperty.tryGetProperty("customValue");
                            if (customValueProperty != null && !customValueProperty.isNull()) {
                                fullName = customValueProperty.getStringValue();
                            } else {
                                fullName = null;
                            }
                        }
                        if (fullName != null) {
                            translations.add(fullName);
                        }
                    }
                }
            }
        }

        LOG.info("Trying to detect locale by system measure unit names: " + translations);

        final ResxMessageSource messageSource = new ResxMessageSource();
        final Multimap<Integer, Pair<Locale, Set<String>>> localesMatchedMap = HashMultimap.create();
        int maxMatchedCount = 0;
        for (final Locale locale : RestoLocale.getDetectableLocales()) {
            final ResourceBundle bundle = messageSource.doGetBundle(RESTO_DB_SETUP_PATH, locale);

            // Bundle values and stored names are both lowercased with the candidate locale, so
            // capitalization is ignored and both sides follow the same case rules.
            final String literValue = bundle.getString(LITER_PROPERTY).toLowerCase(locale);
            final String kgValue = bundle.getString(KG_PROPERTY).toLowerCase(locale);
            final String portionValue = bundle.getString(PORTION_PROPERTY).toLowerCase(locale);
            final String pieceValue = bundle.getString(PIECE_PROPERTY).toLowerCase(locale);

            final Set<String> systemNames = Sets.newHashSet(literValue, kgValue, portionValue, pieceValue);
            final Set<String> translationsLowerCase = translations.stream().map(input -> input.toLowerCase(locale)).collect(Collectors.toSet());
            // For example, stored names {"a", "b", "c"} against bundle names {"a", "b", "x", "y"}
            // give this locale 2 matches.
            final Set<String> matchedNames = Sets.intersection(translationsLowerCase, systemNames);
            final int matchedCount = matchedNames.size();

            if (matchedCount > maxMatchedCount) {
                maxMatchedCount = matchedCount;
            }
            // Only positive counts are recorded. With no match anywhere, maxMatchedCount stays 0
            // and the lookup below returns an empty collection.
            if (matchedCount > 0) {
                localesMatchedMap.put(matchedCount, new Pair<>(locale, matchedNames));
            }
        }
        // For example, if locale A matches 3 names, B matches 3 and C matches 1, key 3 holds both
        // A and B and the tie makes detection fail. If B had matched only 2, A alone would be
        // chosen.
        Collection<Pair<Locale, Set<String>>> maxLocalesMatched = localesMatchedMap.get(maxMatchedCount);

        if (maxLocalesMatched.size() == 1) {
            this.detectedLocale = maxLocalesMatched.iterator().next().getFirst();
            return;
        }
        if (maxLocalesMatched.isEmpty()) {
            // The message lists the collected names, gives the operator a manual UPDATE, and lists
            // the supported locales.
            throw RestoException.format("Unable to auto-detect locale: no matched translations found for translations %s.%n" +
                                                "Please, specify locale of your database manually using following query and then restart the server.%n" +
                                                "UPDATE DBVersion SET userLanguage = 'en', userCountry = 'US' WHERE userLanguage IS NULL;%n" +
                                                "Available locales: %s",
                    translations, RestoLocale.getSupportedLocales());
        }
        throw RestoException.format("Unable to auto-detect locale: too many matched locales found for translations %s: %s.%n" +
                                            "Please, specify locale of your database manually using following query and then restart the server.%n" +
                                            "UPDATE DBVersion SET userLanguage = 'en', userCountry = 'US' WHERE userLanguage IS NULL;%n" +
                                            "Available locales: %s",
                translations, maxLocalesMatched, RestoLocale.getSupportedLocales());
    }

    /**
     * Throws IllegalStateException when detect has not run or has thrown.
     */
    @NotNull
    public Locale getDetectedLocale() {
        final Locale detectedLocale = this.detectedLocale;
        if (detectedLocale == null) {
            throw new IllegalStateException(String.format("@NotNull method %s.%s must not return null", "resto/localization/FuzzyLocaleDetector", "getDetectedLocale"));
        } else {
            return detectedLocale;

        }
    }
}
