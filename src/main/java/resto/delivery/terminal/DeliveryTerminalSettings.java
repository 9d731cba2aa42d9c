/*
 * Embeddable value object holding a delivery terminal's average processing times, stored as
 * columns of the owning entity and accessed by Hibernate through its fields. Instances compare and
 * hash by both values, so two settings with equal times are interchangeable.
 */
package resto.delivery.terminal;

import java.util.Objects;

import javax.persistence.Column;
import javax.persistence.Embeddable;

import org.hibernate.annotations.AccessType;
import org.jetbrains.annotations.Nullable;

import resto.db.DataClassEntityField;

@DataClassEntityField
@Embeddable
@AccessType(value = "field")
public class DeliveryTerminalSettings {
	/**
	 * Marked deprecated, yet the constructor, accessors, equals and hashCode still read and write
	 * it; being a primitive it can never be null and reads as 0 when unset.
	 */
	@Deprecated
	private int averageDeliveryProcessingTimeInMinutes;
	/**
	 * The column name is given explicitly and differs from the field name; null means no
	 * self-service time is set.
	 */
	@Column(name = "averageDeliverySelfServiceProcessingTimeInMin")
	@Nullable
	private Integer averageDeliverySelfServiceProcessingTimeInMinutes;

	protected DeliveryTerminalSettings() {
		// required by Hibernate
	}

	public DeliveryTerminalSettings(int averageDeliveryProcessingTimeInMinutes, @Nullable Integer averageDeliverySelfServiceProcessingTimeInMinutes) {
		this.averageDeliveryProcessingTimeInMinutes = averageDeliveryProcessingTimeInMinutes;
		this.averageDeliverySelfServiceProcessingTimeInMinutes = averageDeliverySelfServiceProcessingTimeInMinutes;
	}

	public int getAverageDeliveryProcessingTimeInMinutes() {
		return averageDeliveryProcessingTimeInMinutes;
	}

	public void setAverageDeliveryProcessingTimeInMinutes(int averageDeliveryProcessingTimeInMinutes) {
		this.averageDeliveryProcessingTimeInMinutes = averageDeliveryProcessingTimeInMinutes;
	}

	@Nullable
	public Integer getAverageDeliverySelfServiceProcessingTimeInMinutes() {
		return averageDeliverySelfServiceProcessingTimeInMinutes;
	}

	public void setAverageDeliverySelfServiceProcessingTimeInMinutes(@Nullable Integer averageDeliverySelfServiceProcessingTimeInMinutes) {
		this.averageDeliverySelfServiceProcessingTimeInMinutes = averageDeliverySelfServiceProcessingTimeInMinutes;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		if (o == null || getClass() != o.getClass()) return false;
		DeliveryTerminalSettings that = (DeliveryTerminalSettings) o;
		// The int field is boxed for Objects.equals, and a null self-service time equals only
		// another null.
		return Objects.equals(averageDeliveryProcessingTimeInMinutes, that.averageDeliveryProcessingTimeInMinutes)
				&& Objects.equals(averageDeliverySelfServiceProcessingTimeInMinutes, that.averageDeliverySelfServiceProcessingTimeInMinutes);
	}

	@Override
	public int hashCode() {
		return Objects.hash(averageDeliveryProcessingTimeInMinutes, averageDeliverySelfServiceProcessingTimeInMinutes);
	}
}
