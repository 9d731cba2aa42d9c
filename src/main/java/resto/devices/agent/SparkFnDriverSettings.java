/*
 * Holds device settings for a driver that is identified by a cash number and an access key. The
 * public constructor passes autorun up to DeviceSettings and sets only those two fields.
 * font0Width (annotated @DefaultNumber(42)) and ofdProtocolVersion are left untouched by it.
 * equals and hashCode cover all four fields plus the inherited state.
 */
package resto.devices.agent;

import java.util.Objects;

import resto.db.DataClass;
import resto.db.DefaultNumber;

@DataClass
public class SparkFnDriverSettings extends DeviceSettings {

    int cashNumber;
    String accessKey;

    @DefaultNumber(42)
    private int font0Width;

    String ofdProtocolVersion = null;

    protected SparkFnDriverSettings() {
    }

    public SparkFnDriverSettings(boolean autorun, int cashNumber, String accessKey) {
        super(autorun);
        this.cashNumber = cashNumber;
        this.accessKey = accessKey;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        // The inherited state is compared first, so two settings objects with identical own fields
        // are still unequal if DeviceSettings.equals rejects them.
        if (!super.equals(o)) return false;
        SparkFnDriverSettings that = (SparkFnDriverSettings) o;
        return cashNumber == that.cashNumber &&
               font0Width == that.font0Width &&
               Objects.equals(accessKey, that.accessKey) &&
               Objects.equals(ofdProtocolVersion, that.ofdProtocolVersion);
    }

    @Override
    public int hashCode() {
        // Mixes in the same four fields that equals compares, so equal objects always produce the
        // same hash.
        return Objects.hash(super.hashCode(), cashNumber, accessKey, font0Width, ofdProtocolVersion);
    }
}
