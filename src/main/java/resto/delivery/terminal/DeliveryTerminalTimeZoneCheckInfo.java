/*
 * Embeddable pair of a UTC value and a local string recorded by a terminal time-zone check; both
 * columns default to null and are loaded through field access.
 */
package resto.delivery.terminal;

import java.util.Objects;

import javax.persistence.Column;
import javax.persistence.Embeddable;

import org.hibernate.annotations.AccessType;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.db.DataClassEntityField;
import resto.db.DefaultNull;

@DataClassEntityField
@Embeddable
@AccessType(value = "field")
public class DeliveryTerminalTimeZoneCheckInfo {
	@DefaultNull
	@Nullable
	private Long utc;

	@DefaultNull
	@Column(length = 255)
	@Nullable
	private String local;

	protected DeliveryTerminalTimeZoneCheckInfo() {
		// required by Hibernate
	}

	/**
	 * Because utc is a primitive here, an instance built by code always has a UTC value; null
	 * fields come from rows loaded with null columns or from the no-argument constructor.
	 */
	public DeliveryTerminalTimeZoneCheckInfo(long utc, @NotNull String local) {
		this.utc = utc;
		this.local = local;
	}

	/**
	 * Throws NullPointerException when utc is null, before it is unboxed to long.
	 */
	public long getUtcStrict() {
		return Objects.requireNonNull(utc);
	}

	@NotNull
	public String getLocalStrict() {
		return Objects.requireNonNull(local);
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		if (o == null || getClass() != o.getClass()) return false;
		DeliveryTerminalTimeZoneCheckInfo that = (DeliveryTerminalTimeZoneCheckInfo) o;
		return Objects.equals(utc, that.utc)
				&& Objects.equals(local, that.local);
	}

	@Override
	public int hashCode() {
		return Objects.hash(utc, local);
	}

	@Override
	public String toString() {
		return String.format("DeliveryTerminalTimeZoneCheckInfo{utc = '%s', local = '%s'}", utc, local);
	}
}
