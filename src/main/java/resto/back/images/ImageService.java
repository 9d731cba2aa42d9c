/*
 * Remote "images" service that reads stored images by id and returns them as Base64 text or raw
 * bytes, optionally only when they are newer than a known revision or their checksum differs.
 * Saving decodes Base64, merges the entity through Hibernate and records its checksum in
 * SavedImageDao; deletion goes through EntityManager by id. Text conversion uses one fixed
 * charset, and an unsupported charset surfaces as a DisplayableException.
 */
package resto.back.images;

import java.io.UnsupportedEncodingException;

import javax.ws.rs.DefaultValue;

import org.apache.commons.codec.binary.Base64;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.DisplayableException;
import resto.back.images.dao.SavedImageDao;
import resto.caller.Arg;
import resto.caller.Op;
import resto.config.tableseditor.SavedImage;
import resto.core.RestoServiceLocator;
import resto.db.EntityManager;
import resto.db.Guid;
import resto.db.hibernate.HibernateSession;
import resto.db.hibernate.HibernateUtil;
import resto.db.hibernate.TypedCriteria;
import resto.db.revisions.RevisionDao;
import resto.localization.LocalizationUtil;
import resto.localization.generated.RestoServerErrors;
import resto.rpc.ApiVisibleMethod;
import resto.rpc.RemoteService;
import resto.rpc.UsesDB;
import resto.rpc.VisibleForFront;
import resto.utils.log4j.RestoLogger;

@RemoteService(name = "images")
public class ImageService {
    private static final RestoLogger LOG = RestoLogger.getLogger();

    public static final String BASE64_CHARSET = "windows-1251";

    /**
     * deleteImage builds an entity only to carry the id, so empty data is enough.
     */
    private static final byte[] EMPTY_IMAGE_DATA = new byte[0];

    @Op
    @UsesDB
    @ApiVisibleMethod
    @Nullable
    public static String loadImageAsBase64(@Arg("imageID") @NotNull Guid imageId) {

        SavedImage savedImage = loadImage(imageId);

        return encodeToBase64(savedImage);
    }

    private static
    @Nullable
    String encodeToBase64(@Nullable SavedImage savedImage) {
        try {
            // A missing image yields null instead of text.
            return savedImage != null? new String(Base64.encodeBase64(savedImage.getData()), BASE64_CHARSET) : null;
        } catch (UnsupportedEncodingException e) {
            throw unsupportedEncodingException(e);
        }
    }

    /**
     * Загрузка картинки по ID в формате base64
     */
    @UsesDB
    @Nullable
    public static String loadImageAsBase64(@Arg("imageID") @NotNull Guid imageId,
                                           int knownRevision) {
        // Null here means either no such image or no change since knownRevision.
        SavedImage savedImage = loadImageByIdAndRevision(imageId, knownRevision);

        return encodeToBase64(savedImage);
    }

    /**
     * Забирает из базы данных изображение по ID и ревизии. Если изображение изменилось
     * после известной ревизии - возвращает изображение в виде SavedImage,
     * иначе - возвращает null
     **/
    @Nullable
    @UsesDB
    public static SavedImage loadImageByIdAndRevision(@NotNull Guid imageId, int knownRevision) {
        // Revision must be strictly greater: known 5 with stored 5 gives null, stored 6 gives the
        // image.
        return TypedCriteria.forClass(SavedImage.class)
                .add(SavedImage.ID.isEqualTo(imageId))
                .add(SavedImage.REVISION_PROPERTY.greaterThan(knownRevision))
                .uniqueResult();
    }

    @Op
    @UsesDB
    @ApiVisibleMethod
    @Nullable
    @VisibleForFront(impersonationMode = VisibleForFront.ImpersonationMode.ALLOWED)
    public static String tryLoadImageByIdRevisionCheckSum(@Arg("imageID")
                                                     @NotNull
                                                     Guid imageId,
                                                     @DefaultValue("-1")
                                                     @Arg("revision")
                                                     int knownRevision,
                                                     @Arg("checkSum")
                                                     @Nullable
                                                     String checkSum) {
        // No image gives null; a matching checksum gives null; a differing supplied checksum gives
        // the image; with no checksum the revision decides, e.g. known 3 and stored 4 returns it,
        // stored 3 does not, and the default -1 returns any revision from 0.
        SavedImage savedImage = loadImage(imageId);

        if (savedImage != null) {
            String knownCheckSum = savedImage.getCheckSum();
            if (knownCheckSum.equals(checkSum)) {
                return null;
            }
            // если контрольная сумма передана, но устарела - отдаём изображение, если не передана - проверяем, что ревизия изображения новее известной:
            if (checkSum != null || savedImage.getRevision() > knownRevision) {
                return encodeToBase64(savedImage);
            }
        }

        return null;
    }

    /**
     * Загрузка картинки по ID в виде массива байт
     */
    @UsesDB
    @Nullable
    public static byte[] loadImageAsBytes(@Arg("imageID") @NotNull Guid imageId) {
        SavedImage savedImage = loadImage(imageId);

        return savedImage != null? savedImage.getData() : null;
    }

    public static DisplayableException unsupportedEncodingException(UnsupportedEncodingException e) {
        // The localized message has a placeholder that receives the charset name.
        return new DisplayableException(
                String.format(
                        LocalizationUtil.getMessage(RestoServerErrors.EncodingIsNotSupportedByServer),
                        BASE64_CHARSET),
                e);
    }

    private static SavedImage loadImage(@NotNull Guid imageId) {
        return HibernateUtil.getById(SavedImage.class, imageId);
    }

    /**
     * Сохранение или обновление изображение по ID в формате base64
     */
    @Op
    @UsesDB(write = true)
    public static void saveOrUpdateImage(@Arg("imageDto") @NotNull SavedImageRequest imageDto) {
        LOG.debug.format("Processing image %s", imageDto);
        byte[] data;
        try {
            data = Base64.decodeBase64(imageDto.getEncodedImage().getBytes(BASE64_CHARSET));
        } catch( UnsupportedEncodingException e ) {
            throw unsupportedEncodingException(e);
        }

        // The size check runs before anything is written.
        SavedImageUtil.checkSize(data);
        final SavedImage intEntity = new SavedImage(imageDto.getImageId(), data);
        // merge inserts or updates by id.
        HibernateSession.get().merge(intEntity);
        // Records the new checksum at once, alongside the listener that also updates it on entity
        // events.
        RestoServiceLocator.get(SavedImageDao.class).putCheckSum(intEntity);
    }

    private static int getRevisionForUpdatedObject() {
        return RestoServiceLocator.get(RevisionDao.class)
                .getGlobalRevision() + 1;
    }

    @Op
    public static void deleteImage(@Arg("imageID") @NotNull Guid imageId) {
        EntityManager entityManager = RestoServiceLocator.get(EntityManager.class);
        SavedImage savedImage = new SavedImage(imageId, EMPTY_IMAGE_DATA);
        entityManager.delete(savedImage);
    }
}
