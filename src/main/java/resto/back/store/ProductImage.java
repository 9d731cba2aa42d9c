/*
 * Wraps an optional saved image of a product; the image is null when unset and there is no setter,
 * so a different image needs a new instance.
 */
package resto.back.store;

import org.jetbrains.annotations.Nullable;

import resto.back.images.SavedImageInfo;
import resto.db.DataClassEntityField;
import resto.db.DefaultNull;

/**
 * Изображение продукта.
 */
@DataClassEntityField
public class ProductImage {
    @DefaultNull
    @Nullable
    private SavedImageInfo image;

    protected ProductImage() {
    }

    public ProductImage(@Nullable SavedImageInfo image) {
        this.image = image;
    }

    @Nullable
    public SavedImageInfo getImage() {
        return image;
    }
}
