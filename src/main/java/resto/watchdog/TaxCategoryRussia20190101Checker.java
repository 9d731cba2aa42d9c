/*
 * Moves tax categories with an 18% VAT rate to 20% from 2019-01-01, and repairs how cash registers
 * that report an OFD protocol version map those categories to fiscal register tax items.
 * performCheck is the entry point. It returns early for an unregistered server or a non-rouble
 * currency. Before that date it calls scheduleTaxCategoryUpdates, which stores a next name, rate
 * and date on each 18% category and saves one shared update task. On non-chain servers it then
 * calls updateCashRegisterTaxCategoryMappings, which warns about registers it cannot set up and,
 * when the highest register revision has grown, adds, dedupes or repairs their mappings in one
 * transaction. The last revision seen is the only state kept between calls.
 */
package resto.watchdog;

import java.math.BigDecimal;
import java.text.MessageFormat;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.RestoException;
import resto.RestoProperties;
import resto.back.store.TaxCategory;
import resto.chain.corporation.CorporationService;
import resto.config.scheduler.TaxCategoryVatPercentUpdateTask;
import resto.core.RestoServiceLocator;
import resto.db.EntityManager;
import resto.db.LocalizableValue;
import resto.db.XMLConverter;
import resto.devices.AgentDriver;
import resto.devices.CashRegister;
import resto.devices.FiscalRegisterTaxItem;
import resto.devices.TaxCategoryToTaxItemMapping;
import resto.front.currency.Currency;
import resto.replication.ServerInstance;
import resto.utils.DateUtils;
import resto.utils.DecimalUtils;

/**
 * Планирует перевод налоговых категорий со ставкой 18% на 20% НДС с 1 января 2019 года и настройку мэппингов налогов на кассах.
 *
 * Проверяет конфигурацию, и если нужно, обновляет ее автоматически на кассах с поддержкой ОФД.
 */
@Deprecated
public class TaxCategoryRussia20190101Checker extends AbstractWatchDogChecker {

    private static final Logger LOG = Logger.getLogger(TaxCategoryRussia20190101Checker.class);

    /**
     * The effective date of the new rate: it is stored on each category and on the shared task,
     * and it is also the cut-off after which nothing more is scheduled.
     */
    private static final Date DATE_20190101 = DateUtils.toDate(LocalDate.parse("2019-01-01"));
    /**
     * Used with VAT_20_REPLACEMENT to rewrite category names: "НДС 18%" becomes "НДС 20%", and
     * "18/118" becomes "20/120", because the optional group keeps a leading 1. When that group
     * does not match, $1 adds nothing.
     */
    private static final Pattern VAT_18_PATTERN = Pattern.compile("(1)?18");
    private static final String VAT_20_REPLACEMENT = "$120";
    private static final BigDecimal VAT_18 = new BigDecimal("18");
    private static final BigDecimal VAT_20 = new BigDecimal("20");

    /**
     * максимальная ревизия касс с ОФД на момент последнего обновления мэппингов
     */
    private int cashRegistersMaxRevision = -1;

    static {
        // проверка применимости патча к версии сервера
        try {
            // A RuntimeException while parsing a minimal register or calling the two accessors is
            // rethrown as RestoException, so class initialization fails and the checker cannot be
            // used at all.
            final CashRegister dummy = XMLConverter.INSTANCE.fromXmlString(CashRegister.class, "<r/>");
            getOfdProtocolVersion(dummy);
            getTaxCategoryToTaxItemMapping(dummy);
        } catch (RuntimeException e) {
            throw new RestoException("Patch is not applicable to this version of iikoServer.", e);
        }
    }

    @Override
    @SuppressWarnings("deprecation")
    public CheckResult performCheck() {
        // Nothing is scheduled or mapped until the server instance is well formed; the check still
        // reports success.
        if (!ServerInstance.getCurrent().isWellFormed()) {
            LOG.warn("RMS not registered yet");
            return CheckResult.SUCCESS;
        }

    	Currency currency = CorporationService.getCorporation().getCurrency();
    	// The check goes on if either the ISO name is RUB or the numeric code is 643. It is
    	// skipped only when both differ.
    	if (!"RUB".equals(currency.getIsoName()) && !"643".equals(currency.getCode())) {
            return CheckResult.SUCCESS;
        }

        // до 01.01.2019 ставим задачи обновления на планировщике:
        if (new Date().before(DATE_20190101)) {
            // This compares against the current server clock. From the effective date on, no new
            // categories are scheduled, but the mapping step below still runs.
            scheduleTaxCategoryUpdates();
        }

        if (!ServerInstance.isChain()) {
            // настройка позволяет отключить автоматическое обновление мэппингов на кассах:
            RestoProperties restoProperties =  RestoServiceLocator.get(RestoProperties.class);
            // If the property is absent it defaults to true, so registers are updated unless this
            // is turned off explicitly.
            boolean updateCashRegisters = restoProperties.getPropertyOptional(
                    "russia-20190101-update-cashregisters", RestoProperties.PropertyType.BOOLEAN, true);
            if (updateCashRegisters) {
                return updateCashRegisterTaxCategoryMappings();
            }
        }

        return CheckResult.SUCCESS;
    }


    /**
     * Планирует перевод налоговых категорий со ставкой 18% на 20% с 01.01.2019 и ставит задачу на планировщике,
     * и печатает warn в лог-файл.
     */
    public static void scheduleTaxCategoryUpdates() {
        final EntityManager em = RestoServiceLocator.get(EntityManager.class);

        final List<TaxCategory> taxCategoriesToUpdate = new ArrayList<>(); // без запланированных изменений
        final List<TaxCategory> taxCategoriesScheduled = new ArrayList<>(); // с запланированными изменениями
        // A category counts as unscheduled only when all three next fields are null. If any one of
        // them is set, the category goes to the scheduled list whatever its rate.
        for (final TaxCategory taxCategory : em.getAllNotDeletedCopy(TaxCategory.class)) {
            if (taxCategory.getNextDateTimeFrom() == null
                    && taxCategory.getNextVatPercent() == null
                    && taxCategory.getNextNameLocalized() == null) {
                // изменения еще не запланированы
                if (DecimalUtils.areEqual(taxCategory.getVatPercentRaw(), VAT_18)) {
                    // Only unscheduled categories whose rate equals 18 are rewritten; 10% or 20%
                    // categories are left alone.
                    taxCategoriesToUpdate.add(taxCategory);
                }
            } else {
                // изменения уже запланированы
                taxCategoriesScheduled.add(taxCategory);
            }
        }

        // A task with a null tax category is the shared task that applies every scheduled category
        // change at its planned date.
        final boolean taskIsPresent = em
                .getAll(TaxCategoryVatPercentUpdateTask.class)
                .stream()
                .anyMatch(t -> t.getTaxCategory() == null); // общая задача обновления уже есть

        // Returns when there is nothing new to schedule and the existing schedule already has its
        // shared task. For example, zero 18% categories plus two scheduled ones and no task still
        // continue, so that the missing task gets created.
        if (taxCategoriesToUpdate.isEmpty() && (taxCategoriesScheduled.isEmpty() || taskIsPresent)) {
            return;
        }

        LOG.warn(String.format("There are %d tax categories with VAT percent %s, " +
                "scheduling updates...", taxCategoriesToUpdate.size(), DecimalUtils.formatSum(VAT_18)));

        // All category edits and the task creation are committed in one transaction.
        em.runTransacted(() -> {

            for (TaxCategory taxCategory : taxCategoriesToUpdate) {
                // The new localized value starts as a copy of the current localized name, and its
                // custom value becomes the rewritten plain name.
                final LocalizableValue newName = new LocalizableValue(taxCategory.getNameLocalized());
                //noinspection ConstantConditions
                newName.setCustomValue(VAT_18_PATTERN.matcher(taxCategory.getName()).replaceAll(VAT_20_REPLACEMENT));

                // updating() and update() bracket every entity change. Setting all three next
                // fields marks the category as scheduled, so later runs leave it out of
                // taxCategoriesToUpdate.
                taxCategory.updating();
                taxCategory.setNextDateTimeFrom(DATE_20190101);
                taxCategory.setNextNameLocalized(newName);
                taxCategory.setNextVatPercent(VAT_20);
                taxCategory.update();

                LOG.warn(String.format("Scheduling update of tax category: %s", taxCategory));
            }

            // This is queried again inside the transaction, and a shared task is saved only when
            // none is found.
            boolean taskAlreadyExists = em.getAll(TaxCategoryVatPercentUpdateTask.class)
                    .stream()
                    .anyMatch(t -> t.getTaxCategory() == null);

            if (!taskAlreadyExists) {
                new TaxCategoryVatPercentUpdateTask(DATE_20190101, null).save();
                LOG.warn(String.format("All scheduled updates will be executed on %tF %<tT", DATE_20190101));
            }
        });
    }


    /**
     * Проверка корректности настройки налоговых категорий и кассовых программ.
     * При необходимости настроит кассы автоматически.
     *
     * @return результат проверки с предупреждениями о ненастроенных мэппингах налогов
     */
    public CheckResult updateCashRegisterTaxCategoryMappings() {
        final EntityManager em = RestoServiceLocator.get(EntityManager.class);

        // выбираем налоговые категории со ставками 20% и 18%
        final List<TaxCategory> taxCategories1820 = em.getAllNotDeletedCopy(TaxCategory.class)
                .stream()
                .filter(t ->
                        DecimalUtils.areEqual(t.getVatPercentRaw(), VAT_18) ||
                        DecimalUtils.areEqual(t.getVatPercentRaw(), VAT_20))
                .collect(Collectors.toList());

        // кассы с поддержкой ОФД
        final List<CashRegister> cashRegistersOfd = em.getAllNotDeletedCopy(CashRegister.class)
                .stream()
                .filter(c -> StringUtils.isNotEmpty(getOfdProtocolVersion(c)))
                .collect(Collectors.toList());

        // максимальная ревизия касс с ОФД; обновление запускается, только если она выросла
        final int newMaxRevision = cashRegistersOfd.stream()
                .map(CashRegister::getRevision)
                .max(Comparator.naturalOrder())
                .orElse(-1);

        // сообщения для результата проверки
        final List<String> messages = new ArrayList<>();

        // This first pass only collects warnings and changes nothing. It runs on every call, even
        // when the revision check below skips the update.
        for (CashRegister cashRegister : cashRegistersOfd) {
            for (TaxCategory taxCategory : taxCategories1820) {
                // Takes the first mapping with a matching category id; duplicates are ignored here
                // and removed in the update pass.
                final TaxCategoryToTaxItemMapping existingMapping = getTaxCategoryToTaxItemMapping(cashRegister)
                        .stream()
                        .filter(item -> Objects.equals(taxCategory.getId(), item.getTaxCategoryId()))
                        .findFirst()
                        .orElse(null);
                // A mapping with a non-empty taxId counts as configured and never produces a
                // warning, even if it was set by hand.
                if (existingMapping == null || existingMapping.getTaxItem().getTaxId().isEmpty()) {
                    // мэппинга нет или в нем пустой taxId:
                    if (newReplacementItemIfApplicable(cashRegister.getDriver(), taxCategory.getVatPercentRaw()) == null) {
                        // драйвер не поддерживается, автоматически настроить нельзя
                        messages.add(MessageFormat.format("У кассы №{0} {1} для налоговой категории ''{2}'' (ставка {3}) не задан регистр фискального регистратора",
                                cashRegister.getNumber(),
                                cashRegister.getName(),
                                taxCategory.getName(),
                                DecimalUtils.formatPercent(taxCategory.getVatPercentRaw())));
                    }
                }
            }
        }

        // обновляем мэппинги, только если есть что обновлять и ревизия касс изменилась
        if (taxCategories1820.isEmpty() || cashRegistersOfd.isEmpty()
                || newMaxRevision <= cashRegistersMaxRevision) {
            // For example, with a stored revision of 5 and registers at revisions 3 and 5, the
            // maximum is 5, so only the warnings are returned. Once a register reaches revision 6,
            // the update runs.
            return messages.isEmpty() ? CheckResult.SUCCESS : new CheckResult(ProblemSeverity.WARNING, String.join("\n", messages));
        }

        // This is recorded before the transaction, so later calls skip the update until some OFD
        // register gets a higher revision.
        cashRegistersMaxRevision = newMaxRevision;

        // Every register and category change below is made in a single transaction.
        em.runTransacted(() -> {
            for (CashRegister cashRegister : cashRegistersOfd) {
                for (TaxCategory taxCategory : taxCategories1820) {
                    // The accessor returns the list held by the register, so removals and
                    // additions below change the register itself.
                    final List<TaxCategoryToTaxItemMapping> liveMappings = getTaxCategoryToTaxItemMapping(cashRegister);

                    // актуальный сейчас мэппинг для налоговой категории
                    TaxCategoryToTaxItemMapping foundMapping = null;
                    // Removal goes through the iterator while the list is being walked. For
                    // example, mappings A(cat1), B(cat2), C(cat1) keep A for cat1 and drop C.
                    for (Iterator<TaxCategoryToTaxItemMapping> iterator = liveMappings.iterator(); iterator.hasNext(); ) {
                        final TaxCategoryToTaxItemMapping mapping = iterator.next();

                        if (Objects.equals(taxCategory.getId(), mapping.getTaxCategoryId())) {
                            if (foundMapping == null) {
                                // оставляем первый мэппинг кассы для категории
                                foundMapping = mapping;
                                continue;
                            }
                            // удаляем дублирующие мэппинги для той же категории
                            cashRegister.updating();
                            iterator.remove();
                            cashRegister.update();
                        }
                    }

                    // For an unsupported driver the register keeps whatever mapping it has,
                    // including an empty one.
                    final FiscalRegisterTaxItem replacementItem = newReplacementItemIfApplicable(cashRegister.getDriver(), taxCategory.getVatPercentRaw());
                    if (replacementItem == null) {
                        // драйвер не поддерживается
                        LOG.warn(String.format("Cannot fix tax category mappings: AgentDriver not supported: '%s'. %s",
                                cashRegister.getDriver().getClass().getSimpleName(),
                                cashRegister
                        ));
                        continue;
                    }

                    // A new mapping carries the category's own current rate and the driver's
                    // default tax item.
                    if (foundMapping == null) {
                        LOG.warn(String.format("Adding tax category mapping for %s: %s -> %s",
                                formatShort(cashRegister), formatShort(taxCategory), replacementItem));

                        // мэппинга не существует, добавляем новый
                        cashRegister.updating();
                        liveMappings.add(new TaxCategoryToTaxItemMapping(taxCategory.getId(), taxCategory.getVatPercentRaw(), replacementItem));
                        cashRegister.update();
                        continue;
                    }

                    // Only the tax item of the kept mapping is replaced; its category id and rate
                    // stay as they are.
                    if (foundMapping.getTaxItem().getTaxId().isEmpty()) {
                        LOG.warn(String.format("Replacing tax category mapping for %s: %s -> %s instead of %s",
                                formatShort(cashRegister), formatShort(taxCategory), replacementItem, foundMapping.getTaxItem()));

                        // заменяем мэппинг с пустым taxId на правильный
                        cashRegister.updating();
                        foundMapping.setTaxItem(replacementItem);
                        cashRegister.update();
                        continue;
                    }

                    // Only taxId is compared, so a mapping whose register matches the default
                    // counts as already configured.
                    if (foundMapping.getTaxItem().getTaxId().equals(replacementItem.getTaxId())) {
                        // мэппинг уже настроен, ничего не делаем
                        LOG.warn(String.format("Tax category mapping already configured, nothing to do: %s: %s -> %s",
                                formatShort(cashRegister), formatShort(taxCategory), foundMapping.getTaxItem()));
                        continue;
                    }

                    // мэппинг настроен вручную, оставляем как есть
                    LOG.warn(String.format("Tax category mapping configured manually, keeping as is: %s: %s -> %s instead of default %s",
                            formatShort(cashRegister), formatShort(taxCategory), foundMapping.getTaxItem(), replacementItem));
                }
            }
        });

        // The result holds only the warnings from the first pass, whatever the update changed.
        return messages.isEmpty() ? CheckResult.SUCCESS : new CheckResult(ProblemSeverity.WARNING, String.join("\n", messages));
    }


    /**
     * @param driver кассовый драйвер
     * @param vatPercent ставка НДС налоговой категории
     * @return элемент мэппинга с регистром НДС 20% для драйвера,
     *         или {@code null}, если драйвер не поддерживается
     */
    private static @Nullable FiscalRegisterTaxItem newReplacementItemIfApplicable(final @NotNull AgentDriver driver, final @NotNull BigDecimal vatPercent) {
        // Every driver gets the same mapping name. The rate passed in is kept, so an 18% category
        // gets an item carrying 18 and a 20% category an item carrying 20.
        final String mappingName = "НДС 20% (18% до 01.01.2019)";
        // номер регистра НДС 20% зависит от модели драйвера
        switch (driver.getAgentModel()) {
            // The external driver is treated like an unknown one: it has no default register, so
            // it is reported and skipped.
            case "ExternalCashRegisterDriver":
                return null;
            case "SparkFnDriver":
                return new FiscalRegisterTaxItem(true, false, "1", vatPercent, mappingName);
            case "PrimFRDriver":
            case "AzimuthPrimDriver":
                return new FiscalRegisterTaxItem(true, false, "4", vatPercent, mappingName);
            case "PiritFnDriver":
                return new FiscalRegisterTaxItem(true, false, "0", vatPercent, mappingName);
            case "AtolDriver":
                return new FiscalRegisterTaxItem(true, false, "3", vatPercent, mappingName);
            case "ShtrihDriver":
            case "ShtrihDriverFRF":
                return new FiscalRegisterTaxItem(true, false, "1", vatPercent, mappingName);
            default:
                // неизвестный драйвер
                return null;
        }
    }


    @NotNull
    private static String formatShort(final @Nullable CashRegister cashRegister) {
        // Gives the name and number, for example 'Bar'(3), or "null" for no register.
        return cashRegister == null ? "null" : String.format("'%s'(%s)", cashRegister.getName(), cashRegister.getNumber());
    }

    @NotNull
    private static String formatShort(final @Nullable TaxCategory taxCategory) {
        // Gives the name, the current rate and the next rate. The next rate shows as "null" when
        // none is scheduled.
        return taxCategory == null
                ? "null"
                : String.format("'%s'(%s => %s)",
                        taxCategory.getName(),
                        DecimalUtils.formatPercent(taxCategory.getVatPercentRaw()),
                        taxCategory.getNextVatPercent() == null ? null : DecimalUtils.formatPercent(taxCategory.getNextVatPercent()));
    }


    @Nullable
    private static String getOfdProtocolVersion(final @NotNull CashRegister cashRegister) {
        // Wrapped so that the static initializer can exercise this accessor at load time.
        return cashRegister.getOfdProtocolVersion();
    }


    @NotNull
    private static List<TaxCategoryToTaxItemMapping> getTaxCategoryToTaxItemMapping(final @NotNull CashRegister cashRegister) {
        // When the register has no list, a new empty one is set on it and returned, so later
        // additions land in the register's own list.
        List<TaxCategoryToTaxItemMapping> mapping = cashRegister.getTaxCategoryToTaxItemMappingNullable();
        if (mapping == null) {
            mapping = new ArrayList<>();
            cashRegister.setTaxCategoryToTaxItemMapping(mapping);
        }
        return mapping;
    }
}
