/*
 * Checks that a failed REST API v3 product creation records its validation error on the request
 * info. The test registers a request with its own ActivityManager and runs the service under a
 * locator built around that manager. It then stops tracking and searches the collected warnings.
 */
package resto.back.store;

import static org.junit.Assert.*;

import java.util.Collections;
import java.util.Date;

import org.junit.Test;

import resto.core.RestoServiceLocator;
import resto.db.ByValue;
import resto.db.Guid;
import resto.monitoring.activity.ActivityManager;
import resto.monitoring.activity.RequestInfo;
import resto.monitoring.activity.RequestInfoFactory;
import resto.protocol.RestApiError;
import resto.rpc.ServicesServletCallTest;

/** Создание товара через REST API v3: итоги проверки записываются в сведения о запросе. */
public class ProductsServiceApiV3Test {

    /**
     * The test and the locator share this instance, so both see the same tracked request.
     */
    private static final ActivityManager ACTIVITY = new ActivityManager();

    /** Товар без id не создаётся, а ошибка проверки попадает в сведения о запросе. */
    @Test
    public void validationErrorIsRecorded() {
        RequestInfo info = RequestInfoFactory.createServiceCallRequest(Guid.next(), "products", "createProductApiV3",
                Collections.emptyMap(), Collections.emptyMap(), null, null, new Date(), null, false);
        // Tracking starts before the call so that the service's errors attach to this request, and
        // the finally block ends tracking even if the assertion inside fails.
        ACTIVITY.startTracking(info);
        try {
            // A product with no id makes createProductApiV3 return null.
            RestoServiceLocator.runWithLocator(ServicesServletCallTest.locator(ACTIVITY),
                    () -> assertNull(ProductsService.createProductApiV3(ByValue.wrap(new Product()), false, false)));
        } finally {
            ACTIVITY.finishTracking(info.getCallId(), 0);
        }
        // The warnings stay readable after tracking finishes, and one of them must be an ERROR
        // whose path points at the missing id.
        assertTrue(info.getWarnings().toString(), info.getWarnings().stream()
                .anyMatch(e -> e.getSeverity() == RestApiError.Severity.ERROR && "/product/id".equals(e.getPath())));
    }
}
