/*
 * Embeddable Hibernate value holding a terminal's time zone id and two check records, current and
 * future. Each check record is mapped into its own pair of columns. Field access lets Hibernate
 * read and write the fields directly, so any of the three can be null after loading. The strict
 * getters fail fast when a check is missing, and equality compares all three fields by value.
 */
package resto.delivery.terminal;

import java.util.Objects;

import javax.persistence.AttributeOverride;
import javax.persistence.AttributeOverrides;
import javax.persistence.Column;
import javax.persistence.Embeddable;
import javax.persistence.Embedded;

import org.hibernate.annotations.AccessType;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.db.DataClassEntityField;
import resto.db.DefaultNull;

/**
 * Часовой пояс терминала доставки: идентификатор пояса и два контрольных перевода времени
 * (текущий и будущий), выполненных терминалом, — для сверки правил пояса на сервере.
 */
@DataClassEntityField
@Embeddable
@AccessType(value = "field")
public class DeliveryTerminalTimeZoneInfo {
    @DefaultNull
    @Column(length = 255)
    @Nullable
    private String tzId;

    @Embedded
    @AttributeOverrides({
            // The overrides give the embedded utc and local attributes different column names.
            // Both embedded fields share one type and would otherwise map to the same columns.
            @AttributeOverride(name = "utc", column = @Column(name = "timeZoneCurrentUtc")),
            @AttributeOverride(name = "local", column = @Column(name = "timeZoneCurrentLocal"))
    })
    @DefaultNull
    @Nullable
    private DeliveryTerminalTimeZoneCheckInfo current;

    @Embedded
    @AttributeOverrides({
            @AttributeOverride(name = "utc", column = @Column(name = "timeZoneFutureUtc")),
            @AttributeOverride(name = "local", column = @Column(name = "timeZoneFutureLocal"))
    })
    @DefaultNull
    @Nullable
    private DeliveryTerminalTimeZoneCheckInfo future;

    /**
     * Lets Hibernate create the instance before it fills the fields, so loaded values can be null
     * even though the public constructor takes only non-null ones.
     */
    protected DeliveryTerminalTimeZoneInfo() {
        // required by Hibernate
    }

    public DeliveryTerminalTimeZoneInfo(@NotNull String tzId, @NotNull DeliveryTerminalTimeZoneCheckInfo current,
                                        @NotNull DeliveryTerminalTimeZoneCheckInfo future) {
        this.tzId = tzId;
        this.current = current;
        this.future = future;
    }

    @Nullable
    public String getTzId() {
        return tzId;
    }

    @NotNull
    public DeliveryTerminalTimeZoneCheckInfo getCurrentStrict() {
        // Throws NullPointerException when the check is absent, for example when a row was loaded
        // with null check columns.
        return Objects.requireNonNull(current);
    }

    @NotNull
    public DeliveryTerminalTimeZoneCheckInfo getFutureStrict() {
        return Objects.requireNonNull(future);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // Comparing the exact class keeps equals symmetric if subclasses exist.
        if (o == null || getClass() != o.getClass()) return false;
        DeliveryTerminalTimeZoneInfo that = (DeliveryTerminalTimeZoneInfo) o;
        return Objects.equals(tzId, that.tzId) && Objects.equals(current, that.current) && Objects.equals(future, that.future);
    }

    @Override
    public int hashCode() {
        return Objects.hash(tzId, current, future);
    }
}
