/*
 * Sends guest photos to an external face-recognition HTTP service for front clients, either to
 * find a matching face or to add the photo to the department's gallery. Both public operations
 * decode the Base64 image and make sure the gallery exists. They then build an authorized POST
 * from the current department's settings, send the photo as a multipart part, and read the first
 * id from the JSON reply. The instance keeps one lazily built HTTP client and a flag recording a
 * successful gallery creation. When the client throws IllegalStateException it is dropped, so the
 * next call builds a fresh one.
 */
package resto.frontnet.findFace;

import com.google.common.base.Strings;
import com.google.common.collect.Iterables;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.util.Map;
import java.util.Set;

import org.apache.commons.net.util.Base64;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.ByteArrayBody;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.RestoException;
import resto.RestoProperties;
import resto.caller.Arg;
import resto.caller.Op;
import resto.config.RestoSetupService;
import resto.core.RestoServiceLocator;
import resto.db.EntityManager;
import resto.front.card_processing.iikoCard51.IikoCard51DepartmentSettings;
import resto.front.card_processing.iikoCard51.IikoCard51Settings;
import resto.replication.ServerInstance;
import resto.rpc.NotTransacted;
import resto.rpc.RemoteService;
import resto.rpc.VisibleForFront;
import resto.security.ssl.httpclient.RestoHttpClientUtil;
import resto.utils.log4j.RestoLogger;

/**
 * Public RPC service for identifying persons in gallery
 */
@RemoteService(name = "findFaceService")
public class FindFaceService {
    private static final RestoLogger LOG = RestoLogger.getLogger();
    /**
     * Created on first use by getHttpClient and set back to null by either public operation on
     * IllegalStateException, so the next request builds a new client that reads the timeout
     * property again.
     */
    private HttpClient httpClient;
    /**
     * Set only after the gallery POST returns 200; until then every identify or register call
     * first tries to create the gallery again.
     */
    private boolean galleryInitialized;

    /**
     * Operation for identifying person on photo
     * 
     * @param imageDataBase64
     *            image data in Base64 encoding
     * @return id of the first found face
     * @throws IOException
     */
    @Op(dontSendEntityUpdates = true)
    @NotTransacted
    @VisibleForFront(impersonationMode = VisibleForFront.ImpersonationMode.ALLOWED)
    @Nullable
    public String identifyPhoto(@Arg("imageData") @NotNull String imageDataBase64) throws IOException {
        try {
            // The Base64 text is turned into bytes with the setup service's charset before
            // decoding, and the decoded bytes are sent unchanged as a JPEG part.
            final byte[] imageData = Base64.decodeBase64(imageDataBase64.getBytes(RestoSetupService.BASE64_CHARSET));
            // Runs before the request so the department's gallery exists; a failed creation is
            // only logged, and identification still goes ahead.
            tryCreateGallery();
            final IikoCard51DepartmentSettings iikoCard5Settings = getCurrentDepartmentIikoCard5Settings();
            HttpPost post = createDefaultPost(
                    String.format("identify/?threshold=%s", iikoCard5Settings.getFindFaceIdentificationThreshold()));
            MultipartEntity requestEntity = new MultipartEntity();
            // важно, что для name параметра указано "photo"
            requestEntity.addPart("photo", new ByteArrayBody(imageData, "image/jpeg", "img.jpg"));
            post.setEntity(requestEntity);
            org.apache.http.HttpResponse response = getHttpClient().execute(post);
            if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
                org.apache.http.HttpEntity entity = response.getEntity();
                final String responseJson = EntityUtils.toString(entity);
                JsonParser parser = new JsonParser();
                final JsonObject jsonResponse = parser.parse(responseJson).getAsJsonObject();
                // пример ответа {
                // "3cf6ef91-1adb-414c-bbeb-fd649ae26374": [
                // {
                // "probability": 0.6819149255752563,
                // "face": {
                // "gallery": {
                // "id": "b8007d51-724f-4139-8581-b7edd158d161",
                // "country_iso_code": "RU"
                // },
                // "gender": "female",
                // "age": 22,
                // "id": "78603531-cd3f-4cd0-b5c5-f58a7adbfc64",
                // "face_id": "8365f08d-cce3-414f-8659-507754903035",
                // "person_id": "801f0a0e-938c-40f8-a07d-5151e02ff38c"
                // }
                // }
                // ]
                // }
                // вытаскиваем первое найденное лицо и там смотрим id
                final Set<Map.Entry<String, JsonElement>> foundFaces = jsonResponse
                        .getAsJsonObject("results").entrySet();
                // Entries are walked in the order the parsed object keeps them, and the first one
                // holding a non-empty array wins; the face.id of that array's first element is
                // returned.
                for (Map.Entry<String, JsonElement> face : foundFaces) {
                    if (face.getValue().isJsonArray() && face.getValue().getAsJsonArray().size() > 0) {
                        return face.getValue().getAsJsonArray().get(0).getAsJsonObject()
                                .getAsJsonObject("face").get("id").getAsString();
                    }
                }

            } else {
                // Any status other than 200 yields null; the body is still consumed so the
                // connection is released for reuse.
                EntityUtils.consume(response.getEntity());
            }
            // Also reached when no entry holds a non-empty array, so null means either a non-200
            // reply or no match.
            return null;
        } catch (IllegalStateException e) {
            LOG.error.format(e, "HttpClient was in incorrect state: ");
            // Dropping the client makes getHttpClient build a new one on the next call, and
            // rethrowing lets the caller still see the failure; an IOException from execute is not
            // caught here and leaves the client in place.
            httpClient = null;
            throw e;
        }
    }

    /**
     * Operation for adding guest photo to gallery
     * 
     * @param imageDataBase64
     *            image data in Base64 encoding
     * @return face id
     * @throws IOException
     */
    @Op(dontSendEntityUpdates = true)
    @NotTransacted
    @VisibleForFront(impersonationMode = VisibleForFront.ImpersonationMode.ALLOWED)
    @Nullable
    public String registerGuestPhoto(@Arg("imageData") @NotNull String imageDataBase64) throws IOException {
        try {
            final byte[] imageData = Base64.decodeBase64(imageDataBase64.getBytes(RestoSetupService.BASE64_CHARSET));
            tryCreateGallery();
            HttpPost post = createDefaultPost(
                    String.format("face/?galleries=%s", getCurrentDepartmentIikoCard5Settings().getFindFaceFolder()));
            MultipartEntity requestEntity = new MultipartEntity();
            // важно, что для name параметра указано "photo"
            requestEntity.addPart("photo", new ByteArrayBody(imageData, "image/jpeg", "img.jpg"));
            post.setEntity(requestEntity);
            org.apache.http.HttpResponse response = getHttpClient().execute(post);
            if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
                org.apache.http.HttpEntity entity = response.getEntity();
                final String responseJson = EntityUtils.toString(entity);
                JsonParser parser = new JsonParser();
                final JsonObject jsonResponse = parser.parse(responseJson).getAsJsonObject();
                final JsonArray foundFaces = jsonResponse.getAsJsonArray("results");
                // пример ответа: {
                // "results": [
                // {
                // "is_double": false,
                // "id": "78603531-cd3f-4cd0-b5c5-f58a7adbfc64"
                // }
                // ]
                // }
                if (foundFaces.size() > 0) {
                    // Only the first result's id is returned; an empty results array or a non-200
                    // status gives null.
                    return foundFaces.get(0).getAsJsonObject().get("id").getAsString();
                }
            } else {
                EntityUtils.consume(response.getEntity());
            }
            return null;
        } catch (IllegalStateException e) {
            LOG.error.format(e, "HttpClient was in incorrect state: ");
            httpClient = null;
            throw e;
        }
    }

    /**
     * Reads the department settings afresh on each call and throws RestoException when the token
     * is null or empty, before any request is built. The base URL and method path are joined by
     * plain concatenation, so the base URL has to end where the method path begins, for example
     * with a slash.
     */
    private static HttpPost createDefaultPost(String methodUrl) {
        String authorizationToken = getCurrentDepartmentIikoCard5Settings().getFindFaceAuthorizationToken();
        if (Strings.isNullOrEmpty(authorizationToken)) {
            throw RestoException.format("FindFace token is not set in iikoCard5 settings.");
        }
        final RestoProperties properties = RestoServiceLocator.get(RestoProperties.class);
        HttpPost post = new HttpPost(properties.getFindFaceBaseUrl() + methodUrl);
        post.addHeader("Authorization", "Token " + authorizationToken);
        return post;
    }

    // перед тем как добавлять фото создаём папку (если для этого депа еще не существует)
    private void tryCreateGallery() throws IOException {
        if (galleryInitialized) {
            return;
        }
        // The path is galleries/ followed by the department's folder name, matching the galleries
        // parameter used when registering.
        HttpPost post = createDefaultPost("galleries/" + getCurrentDepartmentIikoCard5Settings().getFindFaceFolder());
        org.apache.http.HttpResponse response = getHttpClient().execute(post);
        if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
            // Consuming the body releases the connection; only a 200 marks the gallery as ready
            // for the rest of this instance's life.
            EntityUtils.consume(response.getEntity());
            galleryInitialized = true;
        } else {
            // A failure is logged without throwing, leaving the flag false so the next operation
            // tries again.
            LOG.error.format("Failed to create gallery at findFace: %s",
                    response.getEntity().toString());
            EntityUtils.consume(response.getEntity());
        }
    }

    // инициализируем http-компонент, при необходимости
    private HttpClient getHttpClient() {
        // Both the connection timeout and the socket read timeout take the same property value.
        if (httpClient == null) {
            HttpParams httpParams = new BasicHttpParams();
            HttpConnectionParams.setConnectionTimeout(httpParams,
                    RestoServiceLocator.get(RestoProperties.class).getFindFaceConnectionTimeoutMs());
            HttpConnectionParams.setSoTimeout(httpParams,
                    RestoServiceLocator.get(RestoProperties.class).getFindFaceConnectionTimeoutMs());
            httpClient = RestoHttpClientUtil.newDefaultHttpClient(httpParams);
        }
        return httpClient;
    }

    /**
     * Iterables.getOnlyElement needs exactly one non-deleted settings entity and throws when there
     * are none or several; the department-specific entry is then picked by the department of this
     * server instance.
     */
    private static IikoCard51DepartmentSettings getCurrentDepartmentIikoCard5Settings() {
        return Iterables.getOnlyElement(
                RestoServiceLocator.get(EntityManager.class).getAllNotDeletedCopy(IikoCard51Settings.class))
                .getDepartmentSpecific().get(
                        RestoServiceLocator.get(EntityManager.class).getSingleton(ServerInstance.class)
                                .getRmsDepartment());
    }
}
