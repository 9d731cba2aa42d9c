package resto.front.delivery.geocode;

import java.math.BigDecimal;

/**
 * Ответ Trn на запрос геоданных: признак успеха и координаты.
 */
public class TrnGeocodeResponse {

    /**
     * When unassigned, success is false and both coordinates are null, so a false flag can come
     * with null coordinates.
     */
    private boolean success;
    private BigDecimal latitude;
    private BigDecimal longitude;

    public boolean isSuccess() {
        return success;
    }

    public BigDecimal getLatitude() {
        return latitude;
    }

    public BigDecimal getLongitude() {
        return longitude;
    }
}
