/*
 * Hall-layout object that adds an optional picture to the position, layer, angle and size it
 * inherits. The image is updatable and defaults to null.
 */
package resto.config.tableseditor;

import org.jetbrains.annotations.Nullable;

import resto.back.images.SavedImageInfo;
import resto.db.DataClass;
import resto.db.DefaultNull;
import resto.db.Updatable;

/**
 * Изображение на схеме зала.
 */
@DataClass
public class RestaurantSectionImage extends RestaurantSectionResizableObject {
    @Updatable
    @DefaultNull
    @Nullable
    private SavedImageInfo image;

    public RestaurantSectionImage() {
    }

    @Nullable
    public SavedImageInfo getImage() {
        return image;
    }

    public void setImage(@Nullable SavedImageInfo image) {
        this.image = image;
    }
}
