package resto.front.delivery.geocode;

/**
 * Ответ Trn об ошибке: описание ошибки.
 */
public class TrnGeocodeErrorResponse {

    /**
     * Nothing in this class assigns the field, so it is null until set from outside.
     */
    private String errorDescription;

    public String getErrorDescription() {
        return errorDescription;
    }
}
