package resto.event;

import com.google.common.base.Joiner;
import com.google.common.collect.ImmutableListMultimap;
import com.google.common.collect.Multimaps;

import java.io.Serializable;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.JoinColumn;
import javax.persistence.JoinColumns;
import javax.persistence.OneToMany;

import org.hibernate.CallbackException;
import org.hibernate.Session;
import org.hibernate.annotations.AccessType;
import org.hibernate.annotations.Cascade;
import org.hibernate.annotations.CascadeType;
import org.hibernate.classic.Lifecycle;
import org.hibernate.validator.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.db.CachedEntityWithItems;
import resto.db.FrontSourceEntity;
import resto.db.RootCachedEntity;
import resto.db.TableIndex;
import resto.db.TableIndexes;
import resto.db.hibernate.ComparableProperty;
import resto.db.hibernate.HibernateUtil;
import resto.db.loaders.NonCachingHibernateEntityLoader;
import resto.front.card.AuthData;
import resto.localization.LocalizationUtil;
import resto.localization.generated.RestoServerErrors;
import resto.utils.DateUtils;
import resto.utils.Exceptions;
import resto.utils.collect.CollectionsUtil;
import resto.validate.Validatable;
import resto.validate.ValidationInfo;

/**
 * Событие действия пользователя
 */
@Entity
@AccessType("field")
@TableIndexes(@TableIndex(columnNames = {"date", "id"}, clustered = true))
@RootCachedEntity(loader = NonCachingHibernateEntityLoader.class)
@FrontSourceEntity(override = "date ? HibernateUtil.roundDateStrict(getDate())")
public class UserEvent extends RestoEvent implements Lifecycle, Serializable, CachedEntityWithItems, Validatable
{
    /*Сравниваемое свойство для типа события*/
    public static final ComparableProperty<String> EVENT_TYPE = new ComparableProperty<String>("eventType");

    /*максимальный размер хранимого как строка в таблице типа события*/
    public static final int MAX_EVENT_TYPE_LENGTH = 255;

    /*Конструктор для Hibernate*/
    protected UserEvent() {
    }

    /**
     * Конструктор
     * @param eventType тип события
     * @param date дата события
     */
    public UserEvent(String eventType, Date date)
    {
        // The date is rounded before being stored so the event and its attributes share one key
        // value in the composite join.
        super(HibernateUtil.roundDateStrict(date));
        // Rejects types longer than the 255-character column; a null eventType throws
        // NullPointerException here.
        if (eventType.length()>MAX_EVENT_TYPE_LENGTH)
            throw Exceptions.illegalArgument("Illegal length of eventType: %s", eventType);
        this.eventType = eventType;
    }

    /**
     * Получить количество атрибутов в событии
     * @return количество атрибутов в событии
     */
    @Override
    public int getItemsCount() {
        return CollectionsUtil.tryGetSize(attributes);
    }

    /**
     * Переустановить дату: текущая дата события округляется и передаётся атрибутам,
     * переданное значение не используется
     * @param newDate новая дата
     */
    @Override
    public void setDate(@org.jetbrains.annotations.NotNull Date newDate)
    {
        // The argument is ignored; the current date is re-rounded and pushed to every attribute so
        // the join on date stays consistent.
        fixAttributeDates();
    }

    /**
     * Исправление даты атрибутов
     */
    public void fixAttributeDates() {
        Date newDate = HibernateUtil.roundDateStrict(this.getDate());
        // Must run before the loop so attributes receive the same rounded value the event holds.
        super.setDate(newDate);

        // устанавливаем значение для этого класса и для атрибутов
        for (UserEventAttribute attribute : attributes) {
            attribute.setDate(newDate);
        }
    }

    /**
     * Получить тип события
     * @return тип события
     */
    public String getEventType()
    {
        return eventType;
    }

    /**
     * Установка нового значения атрибута
     * @param name название
     * @param value значение
     */
    public void setAttribute(String name, @Nullable Object value)
    {
        // Authorization data is reduced to its user, so only the user is stored as the attribute
        // value.
        if (value instanceof AuthData) {
            value = ((AuthData) value).getUser();
        }

        // Остеречь от попытки добавить атрибуты с неподдерживаемыми значениями
        if (value != null) {
            // Values whose class has no matching attribute property are dropped silently instead
            // of failing the whole event.
            try
            {
                UserEventAttribute.getPropertyByType(value.getClass());
            }
            catch (Exception e)
            {
                return;
            }
        }

        // Установка или добавление нового
        UserEventAttribute attribute = getAttribute(name);
        // Null removes an existing attribute and adds nothing when absent, so there is never an
        // attribute with a null value.
        if (attribute == null)
        {
            if (value != null)
            {
                attribute = new UserEventAttribute(this, name, value);
                attributes.add(attribute);
            }
        }
        else
        {
            if (value != null)
            {
                attributes.remove(attribute);
                attribute.setValue(value);
                attributes.add(attribute);
            }
            else
                attributes.remove(attribute);
        }
    }

    /**
     * Получить атрибут по имеи
     * @param name имя
     * @return атрибут
     */
    @Nullable
    public UserEventAttribute getAttribute(String name)
    {
        // Linear scan by name; if duplicates were added through addAttributes, the first one found
        // by set iteration is returned.
        for (UserEventAttribute attribute : attributes)
            if (name.equals(attribute.getName()))
                return attribute;
        return null;
    }

    /**
     * Получить набор всех атрибутов
     * @return набор всех атрибутов
     */
    @org.jetbrains.annotations.NotNull
    public Set<UserEventAttribute> getAttributes() {
        // Read-only view over the live set; it reflects later changes.
        return Collections.unmodifiableSet(attributes);
    }

    /**
     * Добавить набор атрибутов
     * @param attr набор атрибутов
     */
    public void addAttributes(Collection<UserEventAttribute> attr){
        // Does not check names, so duplicates can arise here; validate reports them.
        attributes.addAll(attr);
    }

    /**
     * Очистить набор атрибутов
     */
    public void clearAttributes(){
        attributes.clear();
    }

    /**
     * Получить есть ли атрибут
     * @param name имя
     * @return Да - атрибут есть
     */
    public boolean hasAttribute(String name)
    {
        for (UserEventAttribute attribute : attributes)
            if (name.equals(attribute.getName()))
                return true;
        return false;
    }

    /**
     * Проверка идентичности двух событий
     * @param event событие с которым идет сравнение
     * @return Да - события идентичны
     */
    public boolean isEqualTo(UserEvent event)
    {
        // Set equality relies on the attributes' own equals; the dates are compared by DateUtils
        // rather than Date.equals.
        return eventType.equals(event.eventType)
                && DateUtils.areEqual(getDate(), event.getDate())
                && attributes.equals(event.attributes);
    }

    /**
     * *Для Hibernate* сохраняет атрибуты события
     * @param s сессия
     * @return Да - если модель данных обновлена, что устанавливаем всегда в false
     * @throws CallbackException
     */
    public boolean onSave(Session s) throws CallbackException
    {
        // Attributes are persisted by hand because the join columns are neither insertable nor
        // updatable and the cascade does not cover save.
        for (UserEventAttribute attribute : attributes)
            s.persist(attribute);
        // False lets the save proceed unchanged.
        return false;
    }

    /**
     * *Для Hibernate* (не поддерживается)
     * @param s сессия
     * @return модель данных не влияет на обновление
     * @throws CallbackException
     */
    public boolean onUpdate(Session s) throws CallbackException
    {
        return false;
    }

    /**
     * Для Hibernate* (не поддерживается)
     * @param s сессия
     * @return false - удаление не отменяется
     * @throws CallbackException
     */
    public boolean onDelete(Session s) throws CallbackException
    {
        return false;
    }

    /**
     *Для Hibernate* (не поддерживается)
     * @param s сессия
     * @param id идентификатор
     */
	public void onLoad(Session s, java.io.Serializable id)
    {
	}

    /**
     * Проверка валидации события на дубли всех атрибутов
     * @param info информация для валидации
     */
    @Override
    public void validate(@org.jetbrains.annotations.NotNull ValidationInfo info)
    {
        // Groups by name; any name occurring more than once yields one error listing all its
        // attributes.
        ImmutableListMultimap<String, UserEventAttribute> attributesByName = Multimaps.index(attributes, UserEventAttribute.FUNCTION_NAME);
        for (Map.Entry<String, Collection<UserEventAttribute>> entry : attributesByName.asMap().entrySet())
        {
            Collection<UserEventAttribute> attrValues = entry.getValue();
            if (attrValues.size()>1)
                info.error(LocalizationUtil.getMessage(RestoServerErrors.OneAttributeIsSpecifiedMultipleTimes) + Joiner.on(", ").join(attrValues));
        }
    }

    @Override
    protected String toStringOverride()
    {
        return String.format("%s, attrs: %s", super.toStringOverride(), attributes);
    }

    /*Тип события*/
    @Column(length=MAX_EVENT_TYPE_LENGTH)
    private String eventType;

    /*Набор пользоват. атрибутов события*/
    @OneToMany(fetch = FetchType.EAGER)
    @JoinColumns({
            // Both join columns are read-only from this side; attribute rows get their date and
            // event id from the attributes themselves.
            @JoinColumn(name="date", referencedColumnName="date", insertable=false, updatable = false),
            @JoinColumn(name="event_id", referencedColumnName="id", insertable=false, updatable = false)
    })
    @Cascade(value={CascadeType.DELETE_ORPHAN, CascadeType.MERGE})
    @NotNull
    @org.jetbrains.annotations.NotNull
    private final Set<UserEventAttribute> attributes = new HashSet<UserEventAttribute>();
}
