/*
 * Holds the saved image info for one hierarchy entry; the hierarchy reads its image id through
 * getImage when it gathers ids.
 */
package resto.back.store.api;

import org.hibernate.validator.NotNull;

import resto.back.images.SavedImageInfo;
import resto.db.DataClassEntityField;

@DataClassEntityField
public class ExternalHierarchyTreeEntityImage {

    @NotNull
    @org.jetbrains.annotations.NotNull
    private SavedImageInfo image = null;

    @org.jetbrains.annotations.NotNull
    public SavedImageInfo getImage() {
        return image;
    }

    public void setImage(@org.jetbrains.annotations.NotNull SavedImageInfo image) {
        this.image = image;
    }
}
