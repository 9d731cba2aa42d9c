/*
 * Builds a warning that lists every tax category with a scheduled name or VAT rate change. Update
 * tasks are sorted by planned date, and the earliest shared task (no category) and the earliest
 * task per category supply the dates shown. Each category line shows the current rate, the planned
 * date, the changes that differ from current values and, when it disagrees with the planned dates,
 * the category's own effective date. With no such categories the check succeeds.
 */
package resto.watchdog;

import com.google.common.base.Joiner;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.Nullable;

import resto.back.store.TaxCategory;
import resto.config.scheduler.TaxCategoryVatPercentUpdateTask;
import resto.core.RestoServiceLocator;
import resto.db.EntityManager;
import resto.localization.LocalizationUtil;
import resto.localization.generated.RestoServerResources;
import resto.utils.DateUtils;
import resto.utils.DecimalUtils;

public class TaxCategoryVatPercentUpdateChecker extends AbstractWatchDogChecker {
    private static final Logger LOG = Logger.getLogger(TaxCategoryVatPercentUpdateChecker.class);

    @Override
    public CheckResult performCheck() {
        final EntityManager em = RestoServiceLocator.get(EntityManager.class);

        // One localized line per category with scheduled changes; if the builder stays empty, the
        // check reports success.
        final StringBuilder sb = new StringBuilder();

            // задачи сортируются по плановой дате: берем самую раннюю общую задачу
            // и самую раннюю задачу для каждой категории
            final List<TaxCategoryVatPercentUpdateTask> sortedTasks =
                    new ArrayList<>(em.getAll(TaxCategoryVatPercentUpdateTask.class));
            // Ascending order means that the first task met for each key is the earliest one.
            sortedTasks.sort(Comparator.comparing(TaxCategoryVatPercentUpdateTask::getPlannedDate));

            Date plannedDateBatch = null;
            final Map<TaxCategory, Date> plannedDates = new HashMap<>();
            for (final TaxCategoryVatPercentUpdateTask task : sortedTasks) {
                // The date of the earliest shared task is used in the header and in the date
                // comparison for every category.
                if (task.getTaxCategory() == null && plannedDateBatch == null) {
                    plannedDateBatch = task.getPlannedDate();
                }
                if (task.getTaxCategory() != null) {
                    // putIfAbsent keeps the earliest planned date for each category, because the
                    // tasks are already sorted.
                    plannedDates.putIfAbsent(task.getTaxCategory(), task.getPlannedDate());
                }
            }

            // собираем запланированные изменения налоговых категорий
            for (final TaxCategory taxCategory : em.getAllNotDeletedCopy(TaxCategory.class)) {
                // A category with only nextDateTimeFrom set, and no next name or rate, is not
                // listed.
                if (taxCategory.getNextNameLocalized() == null && taxCategory.getNextVatPercent() == null) {
                    // изменений не запланировано
                    continue;
                }

                final Date nextDateFrom = taxCategory.getNextDateTimeFrom();
                final Date plannedDate = plannedDates.get(taxCategory);

                // Each known planned date must equal nextDateFrom; missing ones are ignored. For
                // example, a shared task at 2019-01-01 with nextDateFrom 2019-02-01 is unequal, so
                // the line adds an "effective since" note.
                final boolean plannedDateEqualsNextDateFrom = (plannedDateBatch == null || DateUtils.areEqual(plannedDateBatch, nextDateFrom)) &&
                                                              (plannedDate == null || DateUtils.areEqual(plannedDate, nextDateFrom));

                final List<String> changes = new ArrayList<>();
                // A next name or rate equal to the current one is left out of the change list.
                if (taxCategory.getNextNameLocalized() != null && !Objects.equals(taxCategory.getNextNameLocalized(), taxCategory.getNameLocalized())) {
                    changes.add(LocalizationUtil.getMessage(RestoServerResources.WATCHDOG_TAXCATEGORYVATPERCENTUPDATE_SCHEDULED_ITEM_NAME_UPDATE, new Object[]{taxCategory.getNextNameLocalized().getValue()}));
                }
                if (taxCategory.getNextVatPercent() != null && !DecimalUtils.areEqual(taxCategory.getNextVatPercent(), taxCategory.getVatPercentRaw())) {
                    changes.add(LocalizationUtil.getMessage(RestoServerResources.WATCHDOG_TAXCATEGORYVATPERCENTUPDATE_SCHEDULED_ITEM_RATE_UPDATE, new Object[]{DecimalUtils.formatPercent(taxCategory.getNextVatPercent())}));
                }

                sb.append(LocalizationUtil.getMessage(RestoServerResources.WATCHDOG_TAXCATEGORYVATPERCENTUPDATE_SCHEDULED_ITEM, new Object[]{
                        taxCategory.getName(),
                        DecimalUtils.formatPercent(taxCategory.getVatPercentRaw()),
                        formatDateAt(plannedDate),
                        Joiner.on(", ").join(changes),
                        nextDateFrom != null && !plannedDateEqualsNextDateFrom
                                ? " " + LocalizationUtil.getMessage(RestoServerResources.WATCHDOG_TAXCATEGORYVATPERCENTUPDATE_SCHEDULED_ITEM_EFFECTIVE_SINCE, new Object[]{DateUtils.DATETIME_FORMAT.format(nextDateFrom)})
                                : ""}));
                sb.append("\n");
            }

        final String items = sb.toString();
        if (items.isEmpty()) {
            return CheckResult.SUCCESS;
        }

        // The header carries the shared task's date, or nothing when no shared task exists.
        return new CheckResult(ProblemSeverity.WARNING,
                LocalizationUtil.getMessage(RestoServerResources.WATCHDOG_TAXCATEGORYVATPERCENTUPDATE_SCHEDULED_HEADER, new Object[]{formatDateAt(plannedDateBatch)})
                        + "\n"
                        + items
        );
    }

    /**
     * Returns an empty string for null, otherwise the localized date text with a leading space, so
     * it can be placed straight after other text.
     */
    private String formatDateAt(final @Nullable Date date) {
        return date == null
                ? ""
                : " " + LocalizationUtil.getMessage(RestoServerResources.WATCHDOG_TAXCATEGORYVATPERCENTUPDATE_DATETIME, new Object[]{DateUtils.DATETIME_FORMAT.format(date)});
    }
}
