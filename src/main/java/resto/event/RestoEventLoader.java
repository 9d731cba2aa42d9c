/*
 * Loads RestoEvent entities keyed by their date, using the DATE property and FUNCTION_DATE; the
 * no-argument constructor passes false for loadAll.
 */
package resto.event;

import resto.db.loaders.TimestampedEntityLoader;

public class RestoEventLoader extends TimestampedEntityLoader<RestoEvent> {
	
	@SuppressWarnings("unchecked")
	public RestoEventLoader() {
		super(RestoEvent.class, RestoEvent.DATE, RestoEvent.FUNCTION_DATE, true, false);
	}

	@SuppressWarnings("unchecked")
	public RestoEventLoader(boolean loadAll) {
		super(RestoEvent.class, RestoEvent.DATE, RestoEvent.FUNCTION_DATE, true, loadAll);
	}
}
