package resto.back.images;

import java.util.Set;

import resto.db.Guid;

/**
 * Сущность, которая ссылается на сохраненные картинки.
 */
public interface WithSavedImage {
    /**
     * Ids of all images the entity currently refers to; the commit listener compares old and new
     * sets of these.
     */
    Set<Guid> getImageIds();
}
