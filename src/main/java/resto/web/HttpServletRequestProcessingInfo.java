/*
 * Wraps a servlet request as processing info that always requires a license and asks for rejection
 * while the server is still starting.
 */
package resto.web;

import javax.servlet.http.HttpServletRequest;

import resto.core.RequestProcessingInfo;
import resto.core.RequestProcessingType;

public class HttpServletRequestProcessingInfo implements RequestProcessingInfo {
    private final HttpServletRequest request;

    public HttpServletRequestProcessingInfo(HttpServletRequest request) {
        this.request = request;
    }

    @Override
    public boolean isLicenseRequired() {
        return true;
    }



    @Override
    public RequestProcessingType getProcessingType() {
        // Fixed result, not derived from the wrapped request.
        return RequestProcessingType.REJECT_WHILE_STARTING;
    }

}
