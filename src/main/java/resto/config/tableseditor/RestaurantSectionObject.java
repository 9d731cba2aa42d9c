package resto.config.tableseditor;

import resto.db.DataClass;
import resto.db.Updatable;

/**
 * Объект схемы зала: положение на плоскости, порядок наложения и угол поворота.
 */
@DataClass
public abstract class RestaurantSectionObject {
    /** Координата по горизонтали */
    @Updatable
    protected int x;

    /** Координата по вертикали */
    @Updatable
    protected int y;

    /** Порядок размещения относительно других объектов схемы */
    @Updatable
    protected int z;

    /** Угол поворота в градусах */
    @Updatable
    protected double angle;

    /**
     * Position, order and angle stay zero.
     */
    protected RestaurantSectionObject() {
    }

    /**
     * Values are stored as given; the angle is in degrees.
     */
    protected RestaurantSectionObject(int x, int y, int z, double angle) {
        this.x = x;
        this.y = y;
        this.z = z;
        this.angle = angle;
    }

    public int getX() {
        return x;
    }

    public int getY() {
        return y;
    }

    public int getZ() {
        return z;
    }

    public double getAngle() {
        return angle;
    }
}
