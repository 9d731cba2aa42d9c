/*
 * A single persisted record, stored under a predefined id, holding the time when notices last
 * changed. getInstance loads it through the entity manager and creates and saves it on first use.
 * refreshDateUpdate wraps setting the current time in updating() and update(), so the change goes
 * through the entity's update cycle.
 */
package resto.back.notices;

import java.util.Date;

import resto.core.RestoServiceLocator;
import resto.db.EntityManager;
import resto.db.Guid;
import resto.db.PersistedEntity;
import resto.db.PredefinedGuids;
import resto.db.RootCachedEntity;
import resto.db.Transactional;
import resto.db.Updatable;
import resto.db.loaders.PersistedEntityLoader;
import resto.utils.DateUtils;

/**
 * Состояние модуля оповещений.
 */
@RootCachedEntity(loader = PersistedEntityLoader.class)
public class NoticesState extends PersistedEntity {
		
	/**
	 * Дата обновления состояния оповещений
	 * 
	 * <p>
	 * Устанавливается всякий раз, когда какое-либо оповещение
	 * создано, изменено или удалено.
	 */
	@Updatable
	private Date dateUpdate;

	/**
	 * Leaves dateUpdate null until the first refresh.
	 */
	@SuppressWarnings("unused")
	public NoticesState() {
	}

	public NoticesState(Guid id) {
		super(id);
	}

	@Transactional
	public static NoticesState getInstance() {
		final Guid objectId = PredefinedGuids.NOTICES_STATE.getId();
		final EntityManager em = RestoServiceLocator.get(EntityManager.class);
		NoticesState noticesState = em.get(NoticesState.class, objectId);
		// On the first call no record exists, so one is created under the predefined id and saved;
		// later calls find that record.
		if (noticesState == null) {
			noticesState = new NoticesState(objectId);
			noticesState.save();
		}
		return noticesState;
	}

	/** Обновляет дату обновления на текущую. */
	public void refreshDateUpdate() {
		updating();
		this.setDateUpdate(new Date());
		update();
	}

	public Date getDateUpdate() {
		return dateUpdate;
	}

	public void setDateUpdate(Date dateReceived) {
		this.dateUpdate = DateUtils.copyDate(dateReceived);
	}
	
}
