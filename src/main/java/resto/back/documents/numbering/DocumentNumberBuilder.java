/*
 * Expands a document number template into a concrete number for one numbering state. The
 * constructor scans the template once and keeps a provider only for the elements whose marker
 * occurs in it. buildNumber substitutes each provider's value and leaves the auto-increment marker
 * for last, so candidate numbers can be checked against those already used in the document's year.
 * shouldNumberBeChanged and extractAutoIncrementFrom reuse buildNumber but first change
 * providersMap, so later calls on the same instance see the altered map.
 */
package resto.back.documents.numbering;

import com.google.common.base.Objects;
import com.google.common.collect.Maps;

import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.back.documents.AbstractDocument;
import resto.core.RestoServiceLocator;
import resto.utils.Escape;

class DocumentNumberBuilder {

    private final DocumentNumberingSettings settings;
    private final DocumentNumberingState state;
    private final DocumentNumberManager manager = RestoServiceLocator.get(DocumentNumberManager.class);
    /**
     * Holds only elements present in the template; as a HashMap, the order in which elements are
     * substituted is unspecified.
     */
    private final Map<DocumentNumberTemplateElement, NumberElementValueProvider> providersMap;

    public DocumentNumberBuilder(DocumentNumberingState numberingState) {
        state = numberingState;
        settings = manager.getSettings(state);
        providersMap = buildProvidersMap(settings.getTemplate());
    }

    private Map<DocumentNumberTemplateElement, NumberElementValueProvider> buildProvidersMap(String pattern) {
        final HashMap<DocumentNumberTemplateElement, NumberElementValueProvider> result = Maps.newHashMap();
        for (final DocumentNumberTemplateElement numberTemplateElement : DocumentNumberTemplateElement.values()) {
            if (numberTemplateElement.getRegexpPattern().matcher(pattern).find()) {
                result.put(numberTemplateElement, getValueProvider(numberTemplateElement));
            }
        }
        return result;
    }

    /**
     * AUTOINCREMENT starts from the state's current value, with a width taken from the template
     * marker; elements not listed are replaced by the text of their own regex pattern.
     */
    private NumberElementValueProvider getValueProvider(@NotNull DocumentNumberTemplateElement templateElement) {
        switch (templateElement) {
            case AUTOINCREMENT:
                return new AutoIncrementGenerator(state.getCurrentAutoIncrementValue(), getAutoIncrementWidth());
            case DEPARTMENT_ID:
                return new DepartmentCodeProvider();
            case YEAR_SHORT:
                return new DocumentDateProvider("yy"); //$NON-NLS-1$
            case YEAR_LONG:
                return new DocumentDateProvider("yyyy"); //$NON-NLS-1$
            case MONTH_SHORT:
                return new DocumentDateProvider("M"); //$NON-NLS-1$
            case MONTH:
                return new DocumentDateProvider("MM"); //$NON-NLS-1$
            case DAY_SHORT:
                return new DocumentDateProvider("d"); //$NON-NLS-1$
            case DAY:
                return new DocumentDateProvider("dd"); //$NON-NLS-1$
            case CASH_NUMBER:
                return new CashRegisterNumberProvider();
            case SESSION_NUMBER:
                return new SessionNumberProvider();
            case ORDER_NUMBER:
                return new OrderNumberProvider();
            case INVOICE_NUMBER:
                return new ConstantValueProvider(""); //$NON-NLS-1$
            default:
                return new ConstantValueProvider(templateElement.getRegexpPattern().pattern());
        }
    }

    /**
     * Width is the length of the first marker match, so a match spanning five characters gives 5;
     * 1 is the result when the template has no marker.
     */
    private int getAutoIncrementWidth() {
        Pattern pattern = DocumentNumberTemplateElement.AUTOINCREMENT.getRegexpPattern();
        final Matcher matcher = pattern.matcher(settings.getTemplate());
        if (matcher.find()) {
            return matcher.end() - matcher.start();
        }
        return 1;
    }

    @NotNull
    public String buildNumber() {
        final String result = buildNumber(null);
        assert result != null;
        return result;
    }

    @NotNull
    public String buildNumber(@Nullable AbstractDocument<?> document) {
        final int year = DocumentNumberManager.documentYear(document);
        String number = settings.getTemplate();
        AutoIncrementGenerator autoIncrement = null;
        // The auto-increment generator is only captured here, not substituted, so every other
        // element is filled in before any candidate is tried.
        for (Map.Entry<DocumentNumberTemplateElement, NumberElementValueProvider> providerEntry : providersMap.entrySet()) {
            if (providerEntry.getKey() == DocumentNumberTemplateElement.AUTOINCREMENT && providerEntry.getValue() instanceof AutoIncrementGenerator) {
                autoIncrement = (AutoIncrementGenerator) providerEntry.getValue();
            } else {
                number = providerEntry.getKey().getRegexpPattern().matcher(number).replaceAll(providerEntry.getValue().getValue(state.getDocumentType(), document));
            }
        }
        if (autoIncrement != null) {
            final String preparedNumber = number;
            boolean isNumberUsed;
            // Each pass rebuilds from preparedNumber rather than the previous candidate and asks
            // the manager whether that exact number exists for the document type and year. The
            // loop ends only once isUsed returns false, and each collision writes the generator's
            // value back to the state.
            do {
                number = DocumentNumberTemplateElement.AUTOINCREMENT.getRegexpPattern().matcher(preparedNumber).replaceAll(autoIncrement.getValue(state.getDocumentType(), document));
                isNumberUsed = manager.isUsed(state.getDocumentType(), year, number);
                if (isNumberUsed) {
                    state.setCurrentAutoIncrementValue(autoIncrement.getValue());
                }
            } while (isNumberUsed);
        }

        final String result = number;
        assert result != null;
        return result;
    }

    public boolean shouldNumberBeChanged(@Nullable AbstractDocument<?> oldDocument, @NotNull AbstractDocument<?> newDocument) {
        // Replacing the generator with a constant that holds the document's own auto-increment
        // lets buildNumber reproduce the existing number instead of drawing a fresh one. The value
        // is read through a new builder because extractAutoIncrementFrom removes AUTOINCREMENT
        // from the map it runs on. The replacement stays in this builder's map.
        if (providersMap.containsKey(DocumentNumberTemplateElement.AUTOINCREMENT)) {
            final NumberElementValueProvider provider = providersMap.get(DocumentNumberTemplateElement.AUTOINCREMENT);
            if (provider instanceof AutoIncrementGenerator) {
                final int autoIncrement = state.createBuilder().extractAutoIncrementFrom(newDocument);
                final AutoIncrementGenerator autoIncrementGenerator = ((AutoIncrementGenerator) provider);
                providersMap.put(DocumentNumberTemplateElement.AUTOINCREMENT, new ConstantValueProvider(autoIncrementGenerator.formatValue(autoIncrement)));
            }
        }
        // This is true only when some element reports a change and the rebuilt number differs from
        // the stored one, so a new business day that leaves the number text unchanged keeps the
        // number.
        return isValueChanged(oldDocument, newDocument) && !Objects.equal(newDocument.getDocumentNumber(), buildNumber(newDocument));
    }

    private boolean isValueChanged(@Nullable AbstractDocument<?> oldDocument, @NotNull AbstractDocument<?> newDocument) {
        for (final NumberElementValueProvider valueProvider : providersMap.values()) {
            if (valueProvider.isValueChanged(oldDocument, newDocument)) return true;
        }
        return false;
    }

    /**
     * Recovers the counter from an existing number: it builds every other element for the same
     * document, turns the leftover marker into a digit group and matches the whole number against
     * it. When the template has elements but no AUTOINCREMENT, or when nothing matches, the result
     * is 0.
     */
    public int extractAutoIncrementFrom(AbstractDocument<?> document) {
        final String documentNumber = document.getDocumentNumber();
        if (!providersMap.isEmpty() && !providersMap.containsKey(DocumentNumberTemplateElement.AUTOINCREMENT)) {
            return 0;
        }
        // Removing the entry leaves the marker in buildNumber's output, and Escape.regexp makes
        // the filled-in parts match literally.
        providersMap.remove(DocumentNumberTemplateElement.AUTOINCREMENT);
        final String docNumberWithoutReplacedAutoIncrement = Escape.regexp(buildNumber(document));
        final Pattern autoIncrementMarkerPattern = DocumentNumberTemplateElement.AUTOINCREMENT.getRegexpPattern();
        final Matcher autoIncrementMarkerMatcher = autoIncrementMarkerPattern.matcher(docNumberWithoutReplacedAutoIncrement);
        // Allowing at most nine digits keeps Integer.parseInt within int range, since 999999999 is
        // below 2147483647.
        final String extractPattern = autoIncrementMarkerMatcher.replaceAll(Matcher.quoteReplacement("(\\d{1,9})"));

        // Anchoring forces the whole number to fit the template, so any extra prefix or suffix
        // text gives 0.
        final String extractWholeStringPattern = '^' + extractPattern + '$';
        final Pattern pattern = Pattern.compile(extractWholeStringPattern);
        final Matcher matcher = pattern.matcher(documentNumber);
        return matcher.find() ? Integer.parseInt(matcher.toMatchResult().group(1)) : 0;
    }
}
