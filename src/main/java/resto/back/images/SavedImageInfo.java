/*
 * Embeddable value holding only an image id, stored through the GuidType Hibernate type and
 * compared by that id.
 */
package resto.back.images;

import java.util.Objects;

import javax.persistence.Embeddable;

import org.hibernate.annotations.AccessType;
import org.hibernate.annotations.Type;
import org.hibernate.validator.NotNull;

import resto.db.ConstructorWithoutArgs;
import resto.db.DataClassEntityField;
import resto.db.Guid;

@Embeddable
@AccessType("field")
@DataClassEntityField
public class SavedImageInfo {
    @Type(type = "resto.db.hibernate.type.GuidType")
    @NotNull
    @org.jetbrains.annotations.NotNull
    private Guid imageId;

    @ConstructorWithoutArgs
    protected SavedImageInfo() {
    }

    public SavedImageInfo(@org.jetbrains.annotations.NotNull Guid imageId) {
        this.imageId = imageId;
    }

    @org.jetbrains.annotations.NotNull
    public Guid getImageId() {
        return imageId;
    }

    @Override
    public boolean equals(Object o) {
        if( this == o ) return true;
        // Uses getClass, so a subclass instance is never equal to this class.
        if( null == o || getClass() != o.getClass() ) return false;
        SavedImageInfo that = (SavedImageInfo) o;
        // imageId is assumed non-null here, as the constructor annotation requires.
        return imageId.equals(that.imageId);
    }

    @Override
    public int hashCode() {
        return Objects.hash(imageId);
    }

    @Override
    public String toString() {
        return "SavedImageInfo{" +
                "imageId=" + imageId +
                '}';
    }
}
