/*
 * Persisted, cached entity describing one layout of a restaurant section: the section it belongs
 * to, the placed objects, a set of colour values, the canvas size, a rendered picture, and the
 * last editor and edit time. getImageIds reports every saved image the layout refers to: the
 * rendered picture plus the image of each RestaurantSectionImage among the objects.
 */
package resto.config.tableseditor;

import java.util.Date;
import java.util.HashSet;
import java.util.Set;

import org.hibernate.validator.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.back.images.SavedImageInfo;
import resto.back.images.SavedImageUtil;
import resto.back.images.WithSavedImage;
import resto.config.RestaurantSection;
import resto.db.Guid;
import resto.db.LocalizableNamePersistedEntity;
import resto.db.OldName;
import resto.db.RootCachedEntity;
import resto.db.Updatable;
import resto.db.loaders.PersistedEntityLoader;
import resto.front.User;
import resto.utils.DateUtils;

@RootCachedEntity(loader = PersistedEntityLoader.class)
@OldName("RestorauntSectionSchema")
public class RestaurantSectionSchema extends LocalizableNamePersistedEntity implements WithSavedImage {

    /**
     * Owning section; it stays null after the no-arg, two-argument and seven-argument constructors
     * until setSection is called.
     */
    @Updatable
    private RestaurantSection section;

    /**
     * Starts as an empty HashSet. getObjects hands out this live set, so callers such as
     * createSchema add objects to it directly, while setObjects stores the caller's set without
     * copying it.
     */
    @NotNull
    @Updatable
    private Set<RestaurantSectionObject> objects = new HashSet<>();

    /**
     * Colour settings are plain ints, and these defaults stay until a constructor or setter
     * replaces them.
     */
    @Updatable
    private int colorBack = 0xDFDFD9;

    @Updatable
    private int colorUnoccupiedTable = 0xC6C6C6;

    @Updatable
    private int colorOccupiedTable = 0x0000FF;

    @Updatable
    private int colorTableNumber = 0x000000;

    @Updatable
    private int colorPrechekedTable = 0xFF0000;

    @Updatable
    private SavedImageInfo renderedImage;

    /**
     * Canvas size defaults to 810 by 550; createSchema reads the height to decide when to start a
     * new column of tables.
     */
    @Updatable
    private int width = 810;

    @Updatable
    private int height = 550;

    /**
     * May be null, since setModifier accepts null.
     */
    @Updatable
    private User modifier;

    @Updatable
    private Date modificationDate;

    /**
     * Sets only the objects, the five colours and the rendered image, so section, size, modifier
     * and date keep their defaults. The renderedImageId parameter is a SavedImageInfo, not an id.
     */
    public RestaurantSectionSchema(Set<RestaurantSectionObject> objects,
                                   int colorBack, int colorUnoccupiedTable, int colorOccupiedTable,
                                   int colorTableNumber, int colorPrechekedTable, SavedImageInfo renderedImageId) {
        this.objects = objects;
        this.colorBack = colorBack;
        this.colorUnoccupiedTable = colorUnoccupiedTable;
        this.colorOccupiedTable = colorOccupiedTable;
        this.colorTableNumber = colorTableNumber;
        this.colorPrechekedTable = colorPrechekedTable;
        this.renderedImage = renderedImageId;
    }

    @Override
    public Set<Guid> getImageIds() {
        // Begins with the id set derived from the rendered image. It then adds the id of each
        // image object whose image yields a non-null id; other object kinds add nothing.
        final Set<Guid> result = SavedImageUtil.makeImageIdSet(renderedImage);
        for (RestaurantSectionObject object : objects) {
            if (object instanceof RestaurantSectionImage) {
                Guid imageId = SavedImageUtil.extractImageId(((RestaurantSectionImage) object).getImage());
                if (imageId != null) {
                    result.add(imageId);
                }
            }
        }
        return result;
    }

    /**
     * Both of these constructors pass the id and name to the base entity, and only the
     * three-argument one also links the section.
     */
    public RestaurantSectionSchema(Guid guid, String name) {
        super(guid, name);
    }

    public RestaurantSectionSchema(Guid id, String name, RestaurantSection section) {
        super(id, name);
        this.section = section;
    }

    /**
     * Leaves every field at its default.
     */
    public RestaurantSectionSchema() {
    }

    public Set<RestaurantSectionObject> getObjects() {
        return objects;
    }

    public void setObjects(Set<RestaurantSectionObject> objects) {
        this.objects = objects;
    }

    public int getColorBack() {
        return colorBack;
    }

    public void setColorBack(int colorBack) {
        this.colorBack = colorBack;
    }

    public int getColorUnoccupiedTable() {
        return colorUnoccupiedTable;
    }

    public void setColorUnoccupiedTable(int colorUnoccupiedTable) {
        this.colorUnoccupiedTable = colorUnoccupiedTable;
    }

    public int getColorOccupiedTable() {
        return colorOccupiedTable;
    }

    public void setColorOccupiedTable(int colorOccupiedTable) {
        this.colorOccupiedTable = colorOccupiedTable;
    }

    public int getColorTableNumber() {
        return colorTableNumber;
    }

    public void setColorTableNumber(int colorTableNumber) {
        this.colorTableNumber = colorTableNumber;
    }

    public int getColorPrechekedTable() {
        return colorPrechekedTable;
    }

    public void setColorPrechekedTable(int colorPrechekedTable) {
        this.colorPrechekedTable = colorPrechekedTable;
    }

    public SavedImageInfo getRenderedImage() {
        return renderedImage;
    }

    public void setRenderedImage(SavedImageInfo renderedImage) {
        this.renderedImage = renderedImage;
    }

    public int getWidth() {
        return width;
    }

    public void setWidth(int width) {
        this.width = width;
    }

    public int getHeight() {
        return height;
    }

    public void setHeight(int height) {
        this.height = height;
    }

    /**
     * Read side of setModifier, despite the different name.
     */
    public User getLastModifier() {
        return modifier;
    }

    public void setModifier(@Nullable User modifier) {
        this.modifier = modifier;
    }

    public Date getModificationDate() {
        return modificationDate;
    }

    /**
     * Stores the result of DateUtils.copyDate rather than the argument itself, while the getter
     * returns the stored field as it is.
     */
    public void setModificationDate(Date modificationDate) {
        this.modificationDate = DateUtils.copyDate(modificationDate);
    }

    public RestaurantSection getSection() {
        return section;
    }

    public void setSection(RestaurantSection section) {
        this.section = section;
    }
}
