/*
 * Exposes a remote operation that forwards a delivery assignation request to an external HTTP
 * service and returns its converted answer. assignDeliveryToTerminal reads the service URL from
 * the DeliveryRestrictions singleton and converts the front request to the service request type.
 * assignDeliveryToTerminalInternal then turns that request into JSON with the shared static Gson,
 * posts it through sendRequest and parses the reply. sendRequest builds a new HTTP client for each
 * call, with connect and socket timeouts read from RestoProperties. Serialization, transport and
 * parsing failures reach the caller as one displayable error with code CONNECT_ASSIGNATION.
 */
package resto.front.deliveryExternalAssignation.service;

import com.google.gson.FieldNamingPolicy;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.IOException;
import java.io.UnsupportedEncodingException;

import org.apache.commons.lang3.StringUtils;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.CoreConnectionPNames;
import org.apache.http.params.CoreProtocolPNames;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;
import org.jetbrains.annotations.NotNull;
import org.springframework.util.StopWatch;

import resto.Err;
import resto.RestoProperties;
import resto.caller.Arg;
import resto.caller.IgnoreUsageCheck;
import resto.caller.Op;
import resto.core.RestoServiceLocator;
import resto.db.EntityManager;
import resto.db.Guid;
import resto.front.delivery.DeliveryRestrictions;
import resto.front.deliveryExternalAssignation.converter.DeliveryExternalAssignationConverter;
import resto.front.deliveryExternalAssignation.data.AssignDeliveryToTerminalRequest;
import resto.front.deliveryExternalAssignation.data.AssignDeliveryToTerminalResponse;
import resto.front.deliveryExternalAssignation.dto.AssignationRequest;
import resto.front.deliveryExternalAssignation.dto.AssignationResponse;
import resto.localization.generated.RestoServerErrors;
import resto.rpc.NotTransacted;
import resto.rpc.RemoteService;
import resto.rpc.UsesDB;
import resto.rpc.VisibleForFront;
import resto.security.ssl.httpclient.RestoHttpClientUtil;
import resto.utils.log4j.RestoLogger;

import static org.apache.commons.lang3.StringUtils.trimToEmpty;
import static resto.DisplayableException.error;
import static resto.DisplayableException.message;
import static resto.RestoException.format;
import static resto.RestoException.wrap;
import static resto.front.deliveryExternalAssignation.service.DeliveryExternalAssignationSerializer.guidDeserializer;
import static resto.front.deliveryExternalAssignation.service.DeliveryExternalAssignationSerializer.guidSerializer;

/**
 * Распределение доставки с помощью внешнего сервиса API
 */
@RemoteService (name = "DeliveryExternalAssignation")
public class DeliveryExternalAssignationService {

    private static final RestoLogger LOG = RestoLogger.getLogger();

    private static final int CONNECTION_TIMEOUT_MS = 5000;
    private static final int SO_TIMEOUT_MS = 1000;
    // Built once when the class loads and shared by every request. It fixes the JSON key naming
    // and the Guid format that the external service sees.
    @NotNull
    private static Gson gson = createGson();

    @Op (dontSendEntityUpdates = true, waitFlush = false)
    @NotTransacted
    @VisibleForFront (impersonationMode = VisibleForFront.ImpersonationMode.ALLOWED, usedImplicitly = true)
    @IgnoreUsageCheck ("Used in Resto.Common.DeliveryRestrictions")
    public static boolean isEnabled() {
        // Reads the flag from RestoProperties on each call, so a changed property takes effect
        // without restarting this class.
        return RestoServiceLocator.get(RestoProperties.class).isDeliveryExternalAssignationEnabled();
    }

    /**
     * Получение ответа на запрос внешней службы
     *
     * @param request Запрос
     * @return Ответ
     */
    @Op (dontSendEntityUpdates = true, waitFlush = false)
    @UsesDB (requiresSync = false)
    @VisibleForFront (impersonationMode = VisibleForFront.ImpersonationMode.ALLOWED, usedImplicitly = true)
    @IgnoreUsageCheck ("Used in Resto.Common.DeliveryRestrictions")
    public static AssignationResponse assignDeliveryToTerminal(@Arg ("request") AssignationRequest request) {
        // The URL is read from the DeliveryRestrictions singleton at call time, so a changed
        // setting applies to the next request.
        final EntityManager entityManager = RestoServiceLocator.get(EntityManager.class);
        final DeliveryRestrictions restrictions = entityManager.getSingleton(DeliveryRestrictions.class);
        final String externalAssignationServiceUrl = restrictions.getExternalAssignationServiceUrl();
        // A null or blank URL fails fast, before any conversion or network call. This error is
        // thrown directly and does not carry the CONNECT_ASSIGNATION code.
        if (StringUtils.isBlank(externalAssignationServiceUrl)) {
            throw error(RestoServerErrors.ExternalAssignationServiceErrorUrlNotSet);
        }
        final AssignDeliveryToTerminalRequest serviceRequest =
                DeliveryExternalAssignationConverter.convertRequest(request);
        final AssignDeliveryToTerminalResponse response =
                assignDeliveryToTerminalInternal(externalAssignationServiceUrl, serviceRequest);
        return DeliveryExternalAssignationConverter.convertResponse(response);
    }

    private static AssignDeliveryToTerminalResponse assignDeliveryToTerminalInternal(
            String externalAssignationServiceUrl, AssignDeliveryToTerminalRequest request
    ) {
        // Catching Exception covers Gson failures, the status and IO errors raised by sendRequest,
        // and any runtime error. All of them are reported as ExternalAssignationServiceError, with
        // the original kept as the cause.
        try {
            String jsonRequest = gson.toJson(request);
            LOG.info(String.format("Request to remote service (%s): %s", externalAssignationServiceUrl, jsonRequest));
            String response = sendRequest(externalAssignationServiceUrl, jsonRequest);
            LOG.info(String.format("Response from remote service: %s", response));

            // sendRequest turns a whitespace-only body into an empty string. Gson returns null for
            // empty input, so convertResponse can receive null.
            return gson.fromJson(response, AssignDeliveryToTerminalResponse.class);

        } catch (Exception e) {
            throw message(RestoServerErrors.ExternalAssignationServiceError).code(Err.CONNECT_ASSIGNATION).cause(e);
        }
    }

    private static String sendRequest(String uri, String params) throws Exception {

        // Both timeouts are read from RestoProperties on every call, in milliseconds.
        // CONNECTION_TIMEOUT bounds opening the connection, and SO_TIMEOUT bounds each wait for
        // incoming data.
        HttpParams httpParams = new BasicHttpParams();
        httpParams.setParameter(
                CoreConnectionPNames.CONNECTION_TIMEOUT,
                RestoServiceLocator.get(RestoProperties.class).getDeliveryExternalAssignationConnectionTimeout());
        httpParams.setParameter(
                CoreConnectionPNames.SO_TIMEOUT,
                RestoServiceLocator.get(RestoProperties.class).getDeliveryExternalAssignationSoTimeout());
        // UTF-8 is set for both content and header elements, so non-ASCII text is encoded the same
        // way as the body entity built below.
        httpParams.setParameter(CoreProtocolPNames.HTTP_CONTENT_CHARSET, "UTF-8");
        httpParams.setParameter(CoreProtocolPNames.HTTP_ELEMENT_CHARSET, "UTF-8");

        // A new client is built for each request, so no connection is reused between calls.
        HttpClient httpClient = RestoHttpClientUtil.newDefaultHttpClient(httpParams);

        HttpPost post = new HttpPost(uri);
        post.addHeader("accept", "application/json");
        post.addHeader("content-type", "application/json");

        StringEntity entity;
        try {
            // Sets both the MIME type and the charset on the body. UTF-8 is a charset every Java
            // runtime must support.
            entity = new StringEntity(params, "application/json", "UTF-8");
        }
        catch (UnsupportedEncodingException e) {
            throw wrap(e).format("Cannot encode json for external assignation service.");
        }

        post.setEntity(entity);

        try {
            // The stopwatch times only execute. Stopping it in finally means the duration is still
            // logged at debug level when execute throws.
            StopWatch stopWatch = new StopWatch();
            stopWatch.start();
            HttpResponse response;
            try {
                response = httpClient.execute(post);
            }
            finally {
                stopWatch.stop();
                if (LOG.isDebugEnabled()) {
                    LOG.debug(String.format("External assignation HTTP query took %d ms.", stopWatch.getLastTaskTimeMillis()));
                }
            }
            HttpEntity responseEntity = response.getEntity();
            // The body is read before the status check so that a failure message can include it.
            // For example, a 500 reply produces an exception carrying the whole response, the
            // status line and the body text.
            String responseBody = EntityUtils.toString(responseEntity, "UTF-8");
            if (response.getStatusLine().getStatusCode() != 200) {
                throw format("Cannot send data. Response: {%s}, Status: {%s}, Body: {%s}",
                             response, response.getStatusLine(), responseBody);
            }
            // Strips surrounding whitespace, so a reply of only spaces or newlines comes back as
            // an empty string.
            return trimToEmpty(responseBody);
        }
        catch (IOException e) {
            // Wraps connection and read failures. assignDeliveryToTerminalInternal rewraps
            // whatever escapes this method.
            throw wrap(e).format("Cannot send request for assignation.");
        }
    }

    @NotNull
    private static Gson createGson() {
        // UPPER_CAMEL_CASE maps a Java field such as orderId to the JSON key OrderId in both
        // directions, so the service's keys must use that capitalised form.
        final Gson gson =
                new GsonBuilder()
                        .registerTypeAdapter(Guid.class, guidSerializer)
                        .registerTypeAdapter(Guid.class, guidDeserializer)
                        .setFieldNamingPolicy(FieldNamingPolicy.UPPER_CAMEL_CASE)
                        .create();
        if (gson == null) {
            throw new IllegalStateException(String.format("@NotNull method %s.%s must not return null", "resto/front/deliveryExternalAssignation/service/DeliveryExternalAssignationService",
                                                          "createGson"));
        }
        return gson;
    }

}
