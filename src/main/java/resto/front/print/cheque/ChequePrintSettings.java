/*
 * Holds the printable header and footer texts of fiscal cheques, plus a map of main print
 * templates keyed by cheque type. The header and footer texts may contain named placeholders.
 * These are filled from the company and legal-entity data of the corporated hierarchy; in a chain
 * edition every placeholder becomes an empty string. The main-template map keeps the rule that
 * each key equals its template's own type. validate reports any breach, setMainTemplates rejects a
 * breaching map before changing anything, and setMainTemplate derives the key from the template.
 */
package resto.front.print.cheque;

import com.google.common.collect.Maps;

import java.util.Collections;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;

import org.hibernate.validator.NotNull;

import resto.DisplayableException;
import resto.chain.corporation.CorporatedHierarchy;
import resto.chain.corporation.CorporationService;
import resto.customization.EditionManager;
import resto.db.ConstructorWithoutArgs;
import resto.db.DataClassEntityField;
import resto.db.Guid;
import resto.localization.LocalizationUtil;
import resto.localization.generated.RestoServerErrors;
import resto.utils.Exceptions;
import resto.utils.PropertiesUtils;
import resto.validate.SimpleValidationInfo;
import resto.validate.Validatable;
import resto.validate.ValidationInfo;

@DataClassEntityField
public class ChequePrintSettings implements Validatable {

    /**
     * Шапка чека фискального документа
     */
    @NotNull
    @org.jetbrains.annotations.NotNull
    private String billHeader;
    @NotNull
    @org.jetbrains.annotations.NotNull
    private String billFooter;
    @NotNull
    @org.jetbrains.annotations.NotNull
    private String reportHeader;

    /**
     * Created once as an EnumMap and never reassigned; setters change its contents in place, and
     * getMainTemplates hands out only a read-only view.
     */
    @NotNull
    @org.jetbrains.annotations.NotNull
    private final Map<ChequeType, ChequeTemplate> mainTemplates;

    /**
     * Служит для инициализации полей по умолчанию.
     */
    @ConstructorWithoutArgs
    protected ChequePrintSettings() {
        this.mainTemplates = Maps.newEnumMap(ChequeType.class);

        // Until the setters run, the three text getters return null despite their annotations.
        this.billHeader = null;
        this.billFooter = null;
        this.reportHeader = null;
    }

    public ChequePrintSettings(@org.jetbrains.annotations.NotNull String billHeader,
            @org.jetbrains.annotations.NotNull String billFooter,
            @org.jetbrains.annotations.NotNull String reportHeader) {
        this.mainTemplates = Maps.newEnumMap(ChequeType.class);

        this.billHeader = billHeader;
        this.billFooter = billFooter;
        this.reportHeader = reportHeader;
    }

    @Override
    public void validate(@org.jetbrains.annotations.NotNull ValidationInfo info) {
        validateMainTemplates(info, this.mainTemplates);
    }

    /**
     * Static so that setMainTemplates can check an incoming map before it touches the current one.
     * Example: a template whose getType() is B, stored under key A, yields one error naming A, the
     * template's name and B.
     */
    private static void validateMainTemplates(ValidationInfo info, Map<ChequeType, ChequeTemplate> mainTemplates) {
        for (Map.Entry<ChequeType, ChequeTemplate> entry : mainTemplates.entrySet()) {
            ChequeType key = entry.getKey();
            ChequeTemplate template = entry.getValue();

            if (key != template.getType()) {
                info.error(LocalizationUtil.getMessage(RestoServerErrors.ForTypeOfChecksSetBasicTemplate,
                        new Object[]{key, template.getName(), template.getType()}));
            }
        }
    }

    /**
     * Runs the same substitution as the filled getters but with true as the last argument. The
     * return values are discarded, so the method only matters through what those calls throw.
     */
    public void validateHeaderAndFooter() throws DisplayableException {
        PropertiesUtils.substituteProperties(this.billHeader, getProperties(), true);
        PropertiesUtils.substituteProperties(this.billFooter, getProperties(), true);
        PropertiesUtils.substituteProperties(this.reportHeader, getProperties(), true);
    }

    /**
     * Builds a fresh Properties on every call, so each filled getter sees current company data.
     * The placeholders available are CompanyName, CompanyAddress, LegalName, LegalAddress, TaxId
     * and Phone.
     */
    private static Properties getProperties() {
        Properties p = new Properties();

        CorporatedHierarchy chr = null;
        // In a chain edition chr stays null, so every property below is set to an empty string.
        if (!EditionManager.INSTANCE.current().isChain())
            chr = CorporationService.getRMSCorporatedHierarchy();

        p.setProperty("CompanyName", chr != null ? chr.getDepartment().getName() : "");
        p.setProperty("CompanyAddress", chr != null ? chr.getDepartment().getAddress() : "");
        p.setProperty("LegalName", chr != null ? chr.getJurPerson().getName() : "");
        p.setProperty("LegalAddress", chr != null ? chr.getJurPerson().getAddress() : "");
        p.setProperty("TaxId", chr != null ? chr.getJurPerson().getInn() : "");
        // Phone is the only field whose own value is checked for null before being stored.
        String phone = chr != null ? chr.getJurPerson().getPhone() : null;
        p.setProperty("Phone", phone != null ? phone : "");

        return p;
    }

    /**
     * Шапка чека фискального документа
     */
    @org.jetbrains.annotations.NotNull
    public String getBillHeader() {
        return billHeader;
    }

    /**
     * Возвращает поле billHeader с подставленными значениями параметров.
     */
    @org.jetbrains.annotations.NotNull
    public String getFilledBillHeader() {
        // Uses false as the last argument, unlike validateHeaderAndFooter, which passes true.
        return PropertiesUtils.substituteProperties(this.billHeader, getProperties(), false);
    }

    public void setBillHeader(@org.jetbrains.annotations.NotNull String billHeader) {
        this.billHeader = billHeader;
    }

    @org.jetbrains.annotations.NotNull
    public String getReportHeader() {
        return reportHeader;
    }

    public void setReportHeader(@org.jetbrains.annotations.NotNull String reportHeader) {
        this.reportHeader = reportHeader;
    }

    /**
     * Подвал чека фискального документа
     */
    @org.jetbrains.annotations.NotNull
    public String getBillFooter() {
        return billFooter;
    }

    /**
     * Возвращает поле billFooter с подставленными значениями параметров.
     */
    @org.jetbrains.annotations.NotNull
    public String getFilledBillFooter() {
        return PropertiesUtils.substituteProperties(this.billFooter, getProperties(), false);
    }

    public void setBillFooter(@org.jetbrains.annotations.NotNull String billFooter) {
        this.billFooter = billFooter;
    }

    /**
     * Универсальные шаблоны печати.
     */
    @org.jetbrains.annotations.NotNull
    public Map<ChequeType, ChequeTemplate> getMainTemplates() {
        // The view reflects later changes made through the setters, but cannot itself be modified
        // by callers.
        return Collections.unmodifiableMap(mainTemplates);
    }

    /**
     * Задаёт новый набор универсальных шаблонов печати. Производит валидацию
     * полученного набора и удаляет прежний набор.
     */
    public void setMainTemplates(@org.jetbrains.annotations.NotNull Map<ChequeType, ChequeTemplate> mainTemplates) {
        // Validation happens before clear, so a rejected map throws and leaves the previous
        // templates untouched.
        final SimpleValidationInfo info = new SimpleValidationInfo();
        validateMainTemplates(info, mainTemplates);

        if (info.isError()) {
            throw Exceptions.illegalArgument(info.getErrors());
        }

        // Entries are copied into the owned EnumMap, so later changes to the caller's map are not
        // seen here.
        this.mainTemplates.clear();
        this.mainTemplates.putAll(mainTemplates);
    }

    /**
     * Задаёт новый универсальный шаблон печати. Заменяет прежний базовый шаблон
     * при его наличии. ВНИМАНИЕ! Для маппирования шаблона на новый тип
     * (например, при изменении в интерфейсе) сначала нужно вызвать
     * {@link #removeFromMainTemplates(Guid)}.
     */
    public void setMainTemplate(@org.jetbrains.annotations.NotNull ChequeTemplate template) {
        // A template already stored under another key stays there. Example: a template held under
        // A whose type is now B ends up under both A and B, and validate then flags the A entry.
        mainTemplates.put(template.getType(), template);
    }

    /**
     * Удаляет шаблон печатного документа для заданного идентификатора шаблона
     * из универсального набора шаблонов.
     */
    public void removeFromMainTemplates(@org.jetbrains.annotations.NotNull Guid id) {
        // Removal goes through the iterator so the map can shrink during the loop. Every entry
        // holding a template with this id is removed, which covers a template mapped under several
        // types.
        final Iterator<Map.Entry<ChequeType, ChequeTemplate>> iterator = mainTemplates.entrySet().iterator();
        while (iterator.hasNext()) {
            final ChequeTemplate testedTemplate = iterator.next().getValue();
            if (testedTemplate.getId().equals(id)) {
                iterator.remove();
            }
        }
    }

}
