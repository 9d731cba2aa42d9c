/*
 * Binds the generic employee interval store to schedule items, adding no queries of its own.
 */
package resto.back.employees.dao;

import resto.back.employees.EmployeeScheduleItem;
import resto.core.RestoContexts;
import resto.core.ServiceContext;

@ServiceContext(RestoContexts.NOT_AEM)
public class AllScheduleItems extends AllEmployeeData<EmployeeScheduleItem> implements EmployeeScheduleItemDao
{
	public AllScheduleItems()
	{
		super( EmployeeScheduleItem.class );
	}
}
