/*
 * Holds the outcome of geocoding one address. The three constructors build a success with
 * coordinates and zones, an address-not-found result, or a result with a general error flag.
 * isValid depends only on both coordinates being present, and toPoint turns the result into a
 * DeliveryZonePoint only in that case.
 */
package resto.front.delivery.geocode;

import com.google.common.collect.Lists;

import java.math.BigDecimal;
import java.util.Collection;

import org.jetbrains.annotations.Nullable;

import resto.db.DataClass;

/**
 * Результат геокодирования адреса:
 * - либо координаты (широта, долгота) адреса
 * - либо ошибка геокодирования.
 */
@DataClass
public class DeliveryGeocodeResponse {

    private final boolean error;
    private final boolean addressNotFoundError;
    private final BigDecimal latitude;
    private final BigDecimal longitude;
    /**
     * Zones are copied into this object's own list at construction, and the two failure
     * constructors leave it empty. getZones returns this same list, so a caller's changes affect
     * this object.
     */
    private final Collection<String> zones = Lists.newArrayList();

    public DeliveryGeocodeResponse(BigDecimal latitude, BigDecimal longitude, Collection<String> zones) {
        this.error = false;
        this.addressNotFoundError = false;
        this.latitude = latitude;
        this.longitude = longitude;
        this.zones.addAll(zones);
    }

    /**
     * Ошибка, когда адрес не найден сервисом геокодирования
     */
    public DeliveryGeocodeResponse() {
        this.error = false;
        this.addressNotFoundError = true;
        this.latitude = null;
        this.longitude = null;
    }

    /**
     * Passing false gives an object with neither flag set and no coordinates, so isValid still
     * returns false.
     */
    public DeliveryGeocodeResponse(boolean error) {
        this.error = error;
        this.addressNotFoundError = false;
        this.latitude = null;
        this.longitude = null;
    }

    public boolean isError() {
        return this.error;
    }

    public boolean isAddressNotFoundError() {
        return this.addressNotFoundError;
    }

    public BigDecimal getLatitude() {
        return this.latitude;
    }

    public BigDecimal getLongitude() {
        return this.longitude;
    }

    public Collection<String> getZones() {
        return this.zones;
    }

    /**
     * True only when both coordinates are non-null. The success constructor can therefore still
     * produce an invalid result if it is given a null value.
     */
    public boolean isValid() {
        return this.latitude != null && this.longitude != null;
    }

    @Nullable
    public DeliveryZonePoint toPoint() {
        if(!this.isValid()) return null;
        return new DeliveryZonePoint(this.latitude, this.longitude);
    }
}
