/*
 * Cached persisted entity describing a kind of attendance: a localizable notation, a pay
 * coefficient, a colour, an active status, a system flag and an optional comment. One constructor
 * takes plain strings and the other takes localized message keys. Both wrap the notation in a
 * LocalizableValue. Pay is stored as a fraction and can also be read as an integer percentage.
 */
package resto.back.employees;

import java.math.BigDecimal;

import org.hibernate.validator.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.db.ConstructorWithoutArgs;
import resto.db.DefaultBool;
import resto.db.DefaultNull;
import resto.db.Guid;
import resto.db.LocalizableNamePersistedEntity;
import resto.db.LocalizableValue;
import resto.db.RootCachedEntity;
import resto.db.Updatable;
import resto.db.loaders.PersistedEntityLoader;
import resto.localization.LocalizedMessages;

/**
 * Тип посещения
 */
@RootCachedEntity( loader = PersistedEntityLoader.class )
@SuppressWarnings( {"ProtectedField", "ProtectedMethod"} )
public class AttendanceType extends LocalizableNamePersistedEntity
{
	@Updatable
    @NotNull
	@org.jetbrains.annotations.NotNull
	private LocalizableValue notation;
	@Updatable
	@org.jetbrains.annotations.NotNull
	private BigDecimal payKoeff;
	@Updatable
	private int color;
	// Unboxed by getAttendanceStatus, so it must not be null when that method is called.
	@Updatable
	@DefaultBool( true )
    private Boolean status = true;
	// Unlike the other flags, this one is not marked @Updatable.
	@DefaultBool( false )
	private Boolean system = false;

	@Updatable
	@DefaultNull
	private String comment;
	

    // Leaves notation and payKoeff null; the no-arg path expects the persistence loader to fill
    // them.
    @ConstructorWithoutArgs
    protected AttendanceType(){
        this.notation = null;
        this.payKoeff = null;
    }
	
	public AttendanceType( Guid id, String name, 
						   String notation, @org.jetbrains.annotations.NotNull BigDecimal payKoeff, 
						   int color, Boolean status, Boolean system ) {
		super( id, name );
		this.notation = new LocalizableValue( notation );
		this.payKoeff = payKoeff;
		this.color = color;
		this.system = system;
		this.status = status;
	}
	
	public AttendanceType( Guid id, LocalizedMessages nameResourceId,
						   LocalizedMessages notationResourceId,
						   @org.jetbrains.annotations.NotNull BigDecimal payKoeff, 
						   int color,
						   Boolean status, Boolean system) {
		super( id, nameResourceId );
		this.notation = new LocalizableValue( notationResourceId );
		this.payKoeff = payKoeff;
		this.color = color;
		this.system = system;
		this.status = status;
	}
	
	@org.jetbrains.annotations.NotNull
	public BigDecimal getPayKoeff()
	{
		return payKoeff;
	}
	
	/**
	 * Возвращает коэффициент оплаты в процентах
	 * @return процент, м.б отрицательным
	 */
	public int getPayKoeffAsPercent()
	{
		// Shifts the decimal point two places and truncates. For example, 1.5 gives 150, 0.755
		// gives 75 and -0.2 gives -20.
		return payKoeff.movePointRight( 2 ).intValue();
	}

    public Boolean getSystem()
	{
		return system;
	}
	
	public Boolean getStatus()
	{
		return status;
	}

	@SuppressWarnings( "BooleanMethodIsAlwaysInverted" )
	public AttendanceStatus getAttendanceStatus()
	{
		// true maps to PRESENCE; false maps to ABSENCE.
		return status ? AttendanceStatus.PRESENCE : AttendanceStatus.ABSENCE;
	}

    @org.jetbrains.annotations.NotNull
	public LocalizableValue getNotation()
	{
		return notation;
	}

	@org.jetbrains.annotations.NotNull
	public String getNotationLocal()
	{
		return notation.getValue();
	}
	
	public void setNotation( @Nullable String notation )
	{
		// The custom value is changed between updating() and update(), so the edit goes through
		// the base entity's update bracket and is not a bare field write.
		updating();
			this.notation.setCustomValue( notation );
		update();
	}
		
	public String getComment(){
		return comment;
	}
	
	@Override
	protected String toStringOverride()
	{
		// Shows the pay coefficient as a percentage rather than the raw BigDecimal.
		return String.format( "AttendanceType{'%s', payKoeff=%s, status=%s, system=%s}",
							  getName(),
							  getPayKoeffAsPercent(),
							  status, system );
	}
}
