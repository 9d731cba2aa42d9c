/*
 * Persistent notice entity, cached in memory, with its table clustered on the receive date.
 * Besides the text, type, importance and the event and creation dates supplied by the caller, it
 * carries read and deleted flags, a receive time stamped at construction, and modification info.
 * setDeleted and setUnread wrap their change in updating() and update(), so the change goes
 * through the entity's update notifications. The other setters only assign the field.
 */
package resto.back.notices;

import java.util.Date;

import javax.persistence.Column;
import javax.persistence.Embedded;
import javax.persistence.Entity;

import org.hibernate.annotations.AccessType;
import org.hibernate.annotations.Type;
import org.hibernate.validator.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.caller.OperationInfo;
import resto.db.CachedEntity;
import resto.db.ConstructorWithoutArgs;
import resto.db.DefaultBool;
import resto.db.DefaultNull;
import resto.db.Guid;
import resto.db.RootCachedEntity;
import resto.db.TableIndex;
import resto.db.TableIndexes;
import resto.db.loaders.CachingHibernateEntityLoader;
import resto.front.User;
import resto.utils.DateUtils;

/**
 * Оповещение.
 */
@Entity
@RootCachedEntity(loader = CachingHibernateEntityLoader.class)
@AccessType(value = "field")
@TableIndexes(@TableIndex(columnNames = { "dateReceived" }, clustered = true))
public class Notice extends CachedEntity {
	
	// Limited to 4000 characters by the column; it defaults to empty, but the no-argument
	// constructor resets it to null.
	@Column(length = 4000)
	@NotNull
	@org.jetbrains.annotations.NotNull
	private String message = "";
	@DefaultBool(false)
	private boolean deleted;
	// New notices start unread; the full constructor also sets this explicitly.
	@DefaultBool(true)
	private boolean unread;
	private int importance;
	@NotNull
	@org.jetbrains.annotations.NotNull
	private Date date;
	@NotNull
	@org.jetbrains.annotations.NotNull
    private Date dateCreated;
	@NotNull
	@org.jetbrains.annotations.NotNull
    protected Date dateReceived;
	@Type(type = NoticeTypeMapping.TYPE)
	@Column(length = NoticeTypeMapping.MAX_LENGTH)
    @NotNull
	@org.jetbrains.annotations.NotNull
	private NoticeType type;
	
	@Embedded
	@DefaultNull
	@Nullable
    private OperationInfo modifiedInfo;

	// Leaves the non-null fields null, so their values must come from loading or from setters.
	@ConstructorWithoutArgs
	@SuppressWarnings("unused")
	public Notice() {
		message = null;
		date = null;
		dateCreated = null;
        dateReceived = null;
        type = null;
	}
	
	/**
	 * @param id
	 *            Уникальный идентификатор.
	 * @param message
	 *            Сообщение
	 * @param type
	 *            Тип оповещения
	 */
	public Notice(@org.jetbrains.annotations.NotNull Guid id, @org.jetbrains.annotations.NotNull String message,
			@org.jetbrains.annotations.NotNull NoticeType type, @org.jetbrains.annotations.NotNull
			Date date, @org.jetbrains.annotations.NotNull Date dateCreated, int importance, @Nullable User user) {
		super(id);
		// The receive time is the moment of construction, not the date argument, and this same
		// Date instance is also given to modifiedInfo.
		dateReceived = new Date();
		unread = true;
		modifiedInfo = new OperationInfo(dateReceived, user);
		this.message = message;
		this.type = type;
		this.date = date;
		this.dateCreated = dateCreated;
		this.importance = importance;
	}
    
	// Always zero for a notice.
	public int getItemsCount() {
		return 0;
	}

	@org.jetbrains.annotations.NotNull
	public String getMessage() {
		return message;
	}

	public void setMessage(@org.jetbrains.annotations.NotNull String message) {
		this.message = message;
	}

	public boolean isDeleted() {
		return deleted;
	}
	
	public void setDeleted(boolean deleted) {
		// Signalling before and after the change is what reaches NoticesListener, which then
		// refreshes the NoticesState update date.
		updating();
		this.deleted = deleted;
		update();
	}
	
	public boolean isUnread() {
		return unread;
	}

	public void setUnread(boolean b) {
		updating();
		this.unread = b;
		update();
	}

	@org.jetbrains.annotations.NotNull
	public Date getDate() {
		return date;
	}

	public void setDate(@org.jetbrains.annotations.NotNull Date date) {
		this.date = DateUtils.copyDateNotNull(date);
	}

	@org.jetbrains.annotations.NotNull
	public Date getDateCreated() {
		return dateCreated;
	}

	public void setDateCreated(@org.jetbrains.annotations.NotNull Date dateCreated) {
		this.dateCreated = DateUtils.copyDateNotNull(dateCreated);
	}

	@org.jetbrains.annotations.NotNull
	public Date getDateReceived() {
		return dateReceived;
	}

	public void setDateReceived(@org.jetbrains.annotations.NotNull Date dateReceived) {
		this.dateReceived = DateUtils.copyDateNotNull(dateReceived);
	}

	@org.jetbrains.annotations.NotNull
	public NoticeType getType() {
		return type;
	}

	// Unlike setUnread and setDeleted, this raises no update notification.
	public void setType(@org.jetbrains.annotations.NotNull NoticeType type) {
		this.type = type;
	}

	public int getImportance() {
		return importance;
	}

	public void setImportance(int importance) {
		this.importance = importance;
	}

}
