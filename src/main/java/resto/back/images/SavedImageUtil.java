/*
 * Static helpers for saved images: a size-limit check driven by server properties, and the
 * conversion of a possibly absent image reference into an id or a set of ids.
 */
package resto.back.images;

import java.util.HashSet;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.DisplayableException;
import resto.RestoProperties;
import resto.core.RestoServiceLocator;
import resto.db.Guid;
import resto.localization.generated.RestoServerErrors;

public class SavedImageUtil {
    public static void checkSize(byte[] imageData) {
        final RestoProperties properties = RestoServiceLocator.get(RestoProperties.class);
        final int length = imageData.length;
        final int maxSizeMb = properties.getSavedImageMaxSizeMb();
        // The limit is configured in megabytes and compared in bytes. With 5 MB the limit is
        // 5242880, so an image of exactly that length passes, while one of 6291456 bytes fails and
        // is reported as 6.0 MB.
        final int maxSizeBytes = maxSizeMb * 1048576;

        if (length > maxSizeBytes) {
            throw
                DisplayableException
                    .message(RestoServerErrors.Image_max_size_exceeded, maxSizeMb, length / 1048576.0)
                    .format("Image max size exceeded! Max size is %d bytes and this image is %d bytes",
                            maxSizeBytes, imageData.length);
        }
    }

    @Nullable
    public static Guid extractImageId(@Nullable SavedImageInfo savedImageInfo) {
        if (savedImageInfo == null) {
            return null;
        }

        // An info object whose id equals Guid.EMPTY counts as no image, just like null.
        if (savedImageInfo.getImageId().equals(Guid.EMPTY)) {
            return null;
        }

        return savedImageInfo.getImageId();
    }


    @NotNull
    public static Set<Guid> makeImageIdSet(@Nullable SavedImageInfo savedImageInfo) {
        // Holds zero or one id and is never null, so callers can use it directly as an id set.
        final Set<Guid> result = new HashSet<>();

        final Guid imageId = extractImageId(savedImageInfo);
        if (imageId != null) {
            result.add(imageId);
        }

        return result;
    }
}
