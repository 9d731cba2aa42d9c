/*
 * A mutable result holder filled through setters: success marks the outcome, response keeps the
 * raw body bytes, and error with errorDetails keep the failure. The class does no checks tying
 * these fields together, so callers read isSuccess to know which side applies.
 */
package resto.front.card_processing.hoist;

/**
 * Результат HTTP-запроса к сервису интеграции: тело ответа или код и описание ошибки.
 */
public class HttpRequestResult {
    private boolean success;
    private byte[] response;
    private String error;
    private String errorDetails;

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public byte[] getResponse() {
        return response;
    }

    public void setResponse(byte[] response) {
        this.response = response;
    }

    public String getError() {
        return error;
    }

    public void setError(String error) {
        this.error = error;
    }

    public String getErrorDetails() {
        return errorDetails;
    }

    public void setErrorDetails(String errorDetails) {
        this.errorDetails = errorDetails;
    }
}
