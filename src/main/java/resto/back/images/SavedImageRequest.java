/*
 * Carries one image uploaded as a base64 string together with its id and source, and renders it
 * for debug logs. getImageData decodes the bytes lazily and keeps them in a transient field, so
 * toString decodes only once even though it asks for the bytes several times.
 * formatImageResolution reads those same bytes with ImageIO. Any runtime failure while decoding or
 * reading the picture makes toString fall back to a short form holding only the id and source.
 */
package resto.back.images;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;

import javax.imageio.ImageIO;
import javax.persistence.Transient;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.NotNull;

import resto.RestoException;
import resto.db.DataClass;
import resto.db.Guid;
import resto.utils.FileUtil;
import resto.utils.HashUtils;
import resto.utils.log4j.RestoLogger;

@DataClass
public class SavedImageRequest {
    private static final RestoLogger LOG = RestoLogger.getLogger();

    @NotNull private Guid imageId;
    @NotNull private String encodedImage;
    @NotNull private String source;
    /**
     * Transient, so the decoded bytes stay out of persistence. Null means not decoded yet, and
     * both constructors reset it so the first getImageData call does the decoding.
     */
    @Transient
    private byte[] imageData = null;

    public SavedImageRequest() {
        imageData = null;
        this.imageId = null;
        this.encodedImage = null;
        this.source = null;
    }

    public SavedImageRequest(@NotNull Guid imageId, @NotNull String encodedImage, @NotNull String source) {
        this.imageData = null;
        this.imageId = imageId;
        this.encodedImage = encodedImage;
        this.source = source;
    }

    @NotNull
    public Guid getImageId() {
        return imageId;
    }

    public void setImageId(@NotNull Guid imageId) {
        this.imageId = imageId;
    }

    @NotNull
    public String getEncodedImage() {
        return encodedImage;
    }

    public void setEncodedImage(@NotNull String encodedImage) {
        this.encodedImage = encodedImage;
    }

    @NotNull
    public String getSource() {
        return source;
    }

    public void setSource(@NotNull String source) {
        this.source = source;
    }


    @NotNull
    private byte[] getImageData() {
        // Decodes only on the first call, and later calls return the same array. The string is
        // turned into bytes with the windows-1251 charset before base64 decoding, and a missing
        // charset surfaces through RestoException.rethrow.
        if (this.imageData == null) {
            try {
                this.imageData = Base64.decodeBase64(encodedImage.getBytes("windows-1251"));
            } catch (UnsupportedEncodingException e) {
                throw RestoException.rethrow(e);
            }
        }

        return this.imageData;
    }

    //например 855x588
    @NotNull
    private String formatImageResolution() {
        try (final InputStream in = new ByteArrayInputStream(getImageData())) {
            // ImageIO.read returns null when no registered reader recognises the bytes. getHeight
            // then throws NullPointerException, which toString catches and reports in its short
            // form.
            final BufferedImage image = ImageIO.read(in);

            final int height = image.getHeight();
            final int width = image.getWidth();

            // Width comes first, so an image 855 wide and 588 high gives 855x588.
            return width + "x" + height;
        }
        catch (IOException e) {
            throw RestoException.rethrow(e);
        }
    }

    /**
     * Метод несет чисто отладочную цель и служит для того, чтобы быстро обнаруживать вменяемые данные
     * Например для одного набора данных может выводиться такая строка:
     *
     * >
     * SavedImageRequest{imageId=98c23cca-c7b0-4180-aff1-ff3fa704579e,
     * source='...', size=0.398117 MiB, format=image/jpeg, resolution=855x588,
     * encodedImage='/9j/4AAQSkZJRgABAQEASABIAAD/4QL+RXhpZgAATU0AKgAAAAgABAEa...447XC8GD80V(106 chars more)',
     * checkSum=ed061c77b1c656690e67bdddea1fe87a1bf1d3520ec2e3afb6a3c024b0e43953}
     * <
     *
     * Если выводится только сокращенная строка, значит входящие данные не удалось разобрать как картинку.
     *
     * @return information
     */
    @Override
    public String toString() {
        try {
            // Size, format, resolution and checksum are all computed from the cached decoded
            // bytes. The encoded text is cut by StringUtils.abbreviate to at most 40 characters so
            // that a large picture does not flood the log.
            return "SavedImageRequest{" +
                    "imageId=" + imageId +
                    ", source='" + source + '\'' +
                    ", size=" + FileUtil.formatSizeAsMegabytes2(getImageData().length)+ " MiB" +
                    ", format=" + FileUtil.guessContentTypeFromStream(getImageData()) +
                    ", resolution=" + formatImageResolution() +
                    ", encodedImage='" + StringUtils.abbreviate(encodedImage, 40) + '\'' +
                    ", checkSum=" + HashUtils.sha256Hash(getImageData()) +
                    '}';
        }
        catch (RuntimeException e) {
            final String shortToString = "SavedImageRequest{" +
                    "imageId=" + imageId +
                    ", source='" + source + '\'' +
                    '}';

            if (LOG.isTraceEnabled()) {
                LOG.trace(String.format("toString() failed for %s", shortToString), e);
            }

            // The failure message is appended so the line still shows why the full form could not
            // be built. The stack trace is written only at trace level.
            return String.format("%s (got '%s' in toString())", shortToString, e.getMessage());
        }
    }

}
