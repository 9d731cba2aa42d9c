/*
 * Adds updatable width and height to the position, layer and angle of RestaurantSectionObject.
 * Both are set only through the constructor and read through getters.
 */
package resto.config.tableseditor;

import resto.db.DataClass;
import resto.db.Updatable;

/**
 * Объект схемы зала, у которого задаются ширина и высота.
 */
@DataClass
public abstract class RestaurantSectionResizableObject extends RestaurantSectionObject {
    @Updatable
    protected int width;

    @Updatable
    protected int height;

    protected RestaurantSectionResizableObject() {
    }

    protected RestaurantSectionResizableObject(int x, int y, int z, double angle, int width, int height) {
        super(x, y, z, angle);
        this.width = width;
        this.height = height;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }
}
