/*
 * Scheduled task created with period NONE, so the inherited run calls doTaskOnce once and then
 * deletes the task. doTaskOnce takes the given category, or every not-deleted category from the
 * entity manager. For each category whose pending change time has arrived, it copies the pending
 * name and VAT percent into the current values. It then clears all three pending fields and saves
 * the category between updating and update.
 */
package resto.config.scheduler;

import java.util.Collections;
import java.util.Date;

import javax.persistence.DiscriminatorValue;
import javax.persistence.Entity;
import javax.persistence.Inheritance;

import org.hibernate.annotations.AccessType;
import org.hibernate.annotations.Type;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.back.store.TaxCategory;
import resto.core.RestoServiceLocator;
import resto.db.ConstructorWithoutArgs;
import resto.db.DefaultNull;
import resto.db.EntityManager;
import resto.db.Transactional;
import resto.utils.log4j.RestoLogger;

/**
 * Однократная задача: в плановую дату применяет запланированные у налоговых категорий
 * новые название и ставку НДС. Без категории применяет изменения всех категорий.
 */
@Entity
@AccessType("field")
@Inheritance
@DiscriminatorValue("TaxCategoryVatPercentUpdateTask")
@Transactional
public class TaxCategoryVatPercentUpdateTask extends SimpleContinuousScheduledTask {
    private static final RestoLogger LOG = RestoLogger.getLogger();

    /**
     * A null category means the task applies the due changes of all categories.
     */
    @DefaultNull
    @Type(type = "resto.db.hibernate.type.ReferenceEntityType")
    @Nullable
    private TaxCategory taxCategory;

    @ConstructorWithoutArgs
    protected TaxCategoryVatPercentUpdateTask() {
    }

    public TaxCategoryVatPercentUpdateTask(@NotNull Date plannedDate, @Nullable TaxCategory taxCategory) {
        // The period is fixed to NONE, which makes the inherited run delete the task after one
        // execution.
        super(plannedDate, ClosePeriodSchedulerPeriods.NONE);
        this.taxCategory = taxCategory;
    }

    @NotNull
    public Date getPlannedDate() {
        // Another name for the inherited planning date.
        return getPlanningDate();
    }

    @Nullable
    public TaxCategory getTaxCategory() {
        return taxCategory;
    }

    @Override
    public void doTaskOnce() {
        Iterable<TaxCategory> categories = taxCategory != null
                ? Collections.singleton(taxCategory)
                : RestoServiceLocator.get(EntityManager.class).getAllNotDeletedCopy(TaxCategory.class);
        // The time is taken once, so every category is compared against the same moment. A change
        // due exactly now is applied, since after(now) is false.
        Date now = new Date();
        for (TaxCategory category : categories) {
            // применяются только изменения, дата которых уже наступила
            if (category.getNextDateTimeFrom() == null || category.getNextDateTimeFrom().after(now)) {
                continue;
            }
            // A category that is due but has nothing pending is skipped; its nextDateTimeFrom
            // stays set.
            if (category.getNextNameLocalized() == null && category.getNextVatPercent() == null) {
                continue;
            }
            // Changes are wrapped in updating and update, the same pair the parent's planNext
            // uses.
            category.updating();
            // Each pending value is applied only if it is set, so a category can change just its
            // name or just its rate.
            if (category.getNextNameLocalized() != null) {
                category.setNameLocalized(category.getNextNameLocalized());
            }
            if (category.getNextVatPercent() != null) {
                category.setVatPercentRaw(category.getNextVatPercent());
            }
            // All three pending fields are cleared even if only one was set, so a later run finds
            // nothing left to apply.
            category.setNextNameLocalized(null);
            category.setNextVatPercent(null);
            category.setNextDateTimeFrom(null);
            category.update();
            LOG.info(String.format("Scheduled update of tax category applied: %s", category));
        }
    }
}
