/*
 * Prepares replicated schedule items for saving and for deletion. Before saving, the salary
 * department is restored, and a missing schedule type is filled with a stored type that has no
 * tariff; if no such type exists, one is created and saved first. The item is then passed to
 * mergeSaveOrUpdate. Before deletion, a non-chain edition turns off creation of a deleted-entity
 * record for the item, and the payroll calculation then deletes it.
 */
package resto.replication.importer;

import static java.lang.String.format;

import com.google.common.base.Predicates;

import java.util.Collection;

import org.jetbrains.annotations.NotNull;

import resto.back.employees.EmployeeHelper;
import resto.back.employees.EmployeeScheduleItem;
import resto.back.employees.ScheduleType;
import resto.back.employees.payroll.PayrollCalculation;
import resto.customization.EditionManager;
import resto.db.EntityManager;
import resto.db.Guid;
import resto.localization.LocalizationUtil;
import resto.localization.generated.RestoServerResources;
import resto.replication.ReplicationContext;
import resto.replication.processor.AbstractDataProcessor;
import resto.utils.DayTime;
import resto.utils.Functions;
import resto.utils.log4j.RestoLogger;

public class EmployeeScheduleItemProcessor extends AbstractDataProcessor<EmployeeScheduleItem> {
	private final static RestoLogger LOG = RestoLogger.getLogger();
	final private PayrollCalculation payrollCalculation;
	final private EntityManager em;
	
    protected EmployeeScheduleItemProcessor(PayrollCalculation payrollCalculation, EntityManager entityManager) {
        super(EmployeeScheduleItem.class);
        this.payrollCalculation = payrollCalculation;
		this.em = entityManager;
    }
    
    @Override
    public void beforeEntitySavingOrUpdating(@NotNull EmployeeScheduleItem entity, ReplicationContext replicationContext) {
		if (LOG.isTraceEnabled()) {
			LOG.trace(format("beforeEntitySavingOrUpdating(%s)", entity)); // $NON-NLS$
		}
		EmployeeHelper.restoreSalaryDepartment(entity);

        // An item that already has a schedule type keeps it, and only a null type triggers the
        // default lookup.
        if (entity.getScheduleType() == null) {
    		// тип расписания не задан: берём тип без тарифа, а если такого нет - создаём его
            final Collection<ScheduleType> nullTariffScheduleTypes = Functions.filter(em.getAll(ScheduleType.class),
                Predicates.compose(Predicates.isNull(), ScheduleType.FUNCTION_TARIFF));
            
            final ScheduleType defaultScheduleType;
    		if (nullTariffScheduleTypes.isEmpty()) {
    			// The id is built from the localized message text, so it depends on that text in
    			// the active locale.
    			final Guid id = Guid.named(LocalizationUtil.getMessage(RestoServerResources.WithoutChangeOfTariff));
    			defaultScheduleType = new ScheduleType(id, RestoServerResources.WithoutChangeOfTariff, "?", new DayTime(0, 0), 0); // $NON-NLS$
    			defaultScheduleType.save();
    		} else {
    			// When several types have no tariff, the first one returned by the collection's
    			// iterator is used, and which one that is follows the order from em.getAll.
    			defaultScheduleType = nullTariffScheduleTypes.iterator().next();
    		}
            
            entity.setScheduleType(defaultScheduleType);
        }
        em.mergeSaveOrUpdate(entity);
    }

	@Override
	public boolean beforeEntityDeletion(@NotNull EmployeeScheduleItem entity, ReplicationContext replicationContext) {
		if (LOG.isTraceEnabled()) {
			LOG.trace(format("beforeEntityDeletion(%s)", entity)); // $NON-NLS$
		}
		// для основного сервиса отменяем последствия операции 
		if (!EditionManager.getInstance().current().isChain()) {
			// для элементов расписания, которые заливаются с чейн-сервера, 
			// не включаем отсылку удаленных объектов в источник.
			entity.setCreateDeletedEntityEnabled(false);
		}

		// This runs for both editions, and only the deleted-entity flag set above differs between
		// chain and non-chain.
		this.payrollCalculation.deleteScheduleItem(entity);
		return true;
	}
}
