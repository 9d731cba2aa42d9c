/*
 * Stateless helper with one static call that POSTs a JSON string to the logistics service and
 * returns the response body. The URI is read from settings on every call. A new default HTTP
 * client is created and closed for each request, so no connection is reused between calls.
 */
package resto.front.deliveryLogistics.service;

import java.io.IOException;
import java.nio.charset.StandardCharsets;

import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.util.EntityUtils;
import org.jetbrains.annotations.NotNull;

import resto.RestoException;
import resto.RestoProperties;
import resto.core.RestoServiceLocator;

/**
 * Отправка запросов сервису логистики (распределение курьеров по заказам).
 * Адрес сервиса - настройка smart-courier-uri.
 */
public final class SmartCourierService {

    /**
     * The private constructor prevents instances, leaving only the static method.
     */
    private SmartCourierService() {
    }

    /**
     * Отправляет JSON-запрос методом POST и возвращает тело ответа.
     */
    @NotNull
    public static String sendRequest(@NotNull String jsonRequest) throws IOException {
        // Looked up on every call instead of being cached in a field.
        final String uri = RestoServiceLocator.get(RestoProperties.class).getProperty("smart-courier-uri", RestoProperties.PropertyType.STRING);
        final HttpPost post = new HttpPost(uri);
        // ContentType.APPLICATION_JSON sends the text as UTF-8 with an application/json
        // Content-Type header.
        post.setEntity(new StringEntity(jsonRequest, ContentType.APPLICATION_JSON));
        // try-with-resources closes the response and then the client, even when the status check
        // below throws.
        try (CloseableHttpClient client = HttpClients.createDefault();
             CloseableHttpResponse response = client.execute(post)) {
            final int statusCode = response.getStatusLine().getStatusCode();
            // Decoded with the charset named in the response's Content-Type, or UTF-8 if none is
            // named. A response with no entity gives null.
            final String body = response.getEntity() == null ? null : EntityUtils.toString(response.getEntity(), StandardCharsets.UTF_8);
            // Any status other than 200, including other 2xx codes such as 204, fails the call,
            // and so does a missing body. For example, status 500 with body "err" throws a
            // RestoException whose message contains both. IOExceptions from the request propagate
            // unchanged.
            if (statusCode != 200 || body == null) {
                throw RestoException.format("Logistics service request failed, status: %d, body: %s", statusCode, body);
            }
            return body;
        }
    }
}
