/*
 * Describes one mutable delivery restriction rule, stored inside a larger entity. It names a
 * required department and optionally a terminal and zone, then a weekMap value, optional from and
 * to day times, an optional minimum sum, a priority, a delivery duration in minutes and an
 * optional delivery service product. Every field is set only through setters; there is no
 * constructor beyond the implicit one.
 */
package resto.front.delivery;

import java.math.BigDecimal;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.back.store.Product;
import resto.db.DataClassEntityField;
import resto.db.DefaultNull;
import resto.db.DefaultNumber;
import resto.db.Guid;
import resto.db.Updatable;
import resto.utils.DayTime;

@DataClassEntityField
public class DeliveryRestrictionItem {
	@Nullable
	private BigDecimal minSum;
	@Nullable
	private Guid deliveryTerminalId;
	/**
	 * Marked not null but has no initialiser, so it stays null on a new object until
	 * setDepartmentId is called.
	 */
	@NotNull
    private Guid departmentId;
	@Nullable
	private String zone;
	/**
	 * A plain int with no default marker, so it starts at zero.
	 */
	private int weekMap;
	@Nullable
	private DayTime from;
	@Nullable
	private DayTime to;
	/**
	 * The stored default is 1, but a newly constructed object holds 0, since the field has no
	 * initialiser.
	 */
	@DefaultNumber(1)
	private int priority;
    /**
     * Set to 60 in memory as well as by its storage default, so new and loaded objects agree.
     */
    @DefaultNumber(60)
    @Updatable
    private long deliveryDurationInMinutes = 60L;

    /**
     * Null means no product is linked; the stored default is also null.
     */
    @DefaultNull
    @Updatable
    @Nullable
    private Product deliveryServiceProduct;

	@Nullable
	public BigDecimal getMinSum() {
		return minSum;
	}

	public void setMinSum(@Nullable BigDecimal minSum) {
		this.minSum = minSum;
	}

	@Nullable
	public Guid getDeliveryTerminalId() {
		return deliveryTerminalId;
	}

	public void setDeliveryTerminalId(@Nullable Guid deliveryTerminalId) {
		this.deliveryTerminalId = deliveryTerminalId;
	}

	@Nullable
	public String getZone() {
		return zone;
	}

	public void setZone(@Nullable String zone) {
		this.zone = zone;
	}

	public int getWeekMap() {
		return weekMap;
	}

	public void setWeekMap(int weekMap) {
		this.weekMap = weekMap;
	}

	@Nullable
	public DayTime getFrom() {
		return from;
	}

	public void setFrom(@Nullable DayTime from) {
		this.from = from;
	}

	@Nullable
	public DayTime getTo() {
		return to;
	}

	public void setTo(@Nullable DayTime to) {
		this.to = to;
	}

	public int getPriority() {
		return priority;
	}

	public void setPriority(int priority) {
		this.priority = priority;
	}

    @NotNull
    public Guid getDepartmentId() {
        return departmentId;
    }

    /**
     * Nothing here rejects null, despite the annotation on the parameter.
     */
    public void setDepartmentId(@NotNull Guid departmentId) {
        this.departmentId = departmentId;
    }

    public long getDeliveryDurationInMinutes() {
        return deliveryDurationInMinutes;
    }

    public void setDeliveryDurationInMinutes(long deliveryDurationInMinutes) {
        this.deliveryDurationInMinutes = deliveryDurationInMinutes;
    }

    @Nullable
    public Product getDeliveryServiceProduct() {
        return deliveryServiceProduct;
    }

    public void setDeliveryServiceProduct(@Nullable Product deliveryServiceProduct) {
        this.deliveryServiceProduct = deliveryServiceProduct;
    }
}
