/*
 * Abstract persistent base for dated events, mapped as a superclass with field access, holding a
 * department reference and a required event date. Changes to department and date are wrapped in
 * updating() and update(). The static DATE property and FUNCTION_DATE function expose the date to
 * queries and to loaders such as RestoEventLoader.
 */
package resto.event;

import com.google.common.base.Function;

import java.util.Date;

import javax.persistence.Column;
import javax.persistence.MappedSuperclass;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlIDREF;
import javax.xml.bind.annotation.XmlSeeAlso;
import javax.xml.bind.annotation.XmlTransient;

import org.hibernate.annotations.AccessType;
import org.hibernate.annotations.Type;
import org.hibernate.validator.NotNull;
import org.jetbrains.annotations.Nullable;
import org.joda.time.LocalDate;

import resto.back.sales.ItemSaleEvent;
import resto.back.sales.OrderPaymentEvent;
import resto.chain.corporation.DepartmentEntity;
import resto.chain.corporation.SimpleDepartmentableEntity;
import resto.db.FrontSourceEntity;
import resto.db.Guid;
import resto.db.hibernate.ComparableProperty;
import resto.db.hibernate.Property;
import resto.utils.DateUtils;

@MappedSuperclass
@AccessType("field")
@XmlTransient
@XmlSeeAlso({OrderPaymentEvent.class, ItemSaleEvent.class})
@FrontSourceEntity
public abstract class RestoEvent extends SimpleDepartmentableEntity {

    // Names the "date" property for comparable queries; RestoEventLoader passes it to its base
    // loader.
    public static final ComparableProperty<Date> DATE = new ComparableProperty<Date>("date");

    public static final Property<DepartmentEntity> DEPARTMENT = new Property<>("department");

	// Reads the date field directly instead of through getDate; used by RestoEventLoader alongside
	// DATE.
	public static final Function<RestoEvent, Date> FUNCTION_DATE = new Function<RestoEvent, Date>() {
		@Override
		public Date apply(RestoEvent event) {
			return event.date;
		}
	};

    @XmlElement
    @XmlIDREF
    @Type(type = "resto.db.hibernate.type.ReferenceEntityType")
	protected DepartmentEntity department;

	/**
	 * Дата события.
	 */
	@XmlElement
	@Column(name = "date")
    @NotNull
    @org.jetbrains.annotations.NotNull
	private Date date;

	/**
	 * Конструктор для Hibernate
	 */
	protected RestoEvent() {
		// For Hibernate only: the date stays null until the entity is loaded, so the not-null rule
		// holds only after loading.
		this.date = null;
	}

	/**
	 * Конструктор события, которому будет присвоен новый Guid.
	 * @param date Дата события (см поле {@link RestoEvent#date date})
	 */
	protected RestoEvent(@org.jetbrains.annotations.NotNull Date date) {
		// Draws a fresh Guid and goes on to the full constructor.
		this(Guid.next(), date);
	}

	protected RestoEvent(Guid guid, @org.jetbrains.annotations.NotNull Date date) {
		super(guid);
        // The date is stored through DateUtils.copyDateNotNull, the same path setDate uses.
        this.date = DateUtils.copyDateNotNull(date);
	}

    @Override
    public DepartmentEntity getDepartment() {
        return department;
    }

    @Override
    public void setDepartment(@Nullable DepartmentEntity department) {
        // updating() runs before the field changes and update() runs after, so the change is
        // bracketed the same way as in setDate.
        updating();
        this.department = department;
        update();
    }

	/**
	 * Возвращает дату события (см поле {@link RestoEvent#date date}).
	 * @return Значение поля {@link RestoEvent#date date}
	 */
	@org.jetbrains.annotations.NotNull
	public Date getDate() {
		return date;
	}

	/**
	 * Возвращает день события (см поле {@link RestoEvent#date date}).
	 * @return Значение поля {@link RestoEvent#date date} без учета времени
	 */
	@org.jetbrains.annotations.NotNull
	public LocalDate getDay() {
		// Drops the time of day using Joda's LocalDate in the default time zone, so two events on
		// one calendar day give equal values.
		return new LocalDate(date);
	}

	public void setDate(@org.jetbrains.annotations.NotNull Date newDate) {
		// When the new date equals the current one, the method skips updating() and update()
		// entirely, so nothing is marked as changed.
		if (!DateUtils.areEqual(this.date, newDate)) {
			updating();
			this.date = DateUtils.copyDateNotNull(newDate);
			update();
		}
	}

    @Override
	protected String toStringOverride() {
		// Formats as the timestamp, then the concrete class's simple name, then "@" and the id.
		return String.format(
				"%s %s@%s",
				DateUtils.TIMESTAMP_FORMAT.format(this.date),
				getClass().getSimpleName(),
				getId());
	}
}
