/*
 * Stores three colour components, compares them component by component and prints them as a hex
 * string.
 */
package resto.utils;

import java.io.Serializable;

import resto.db.ConstructorWithoutArgs;
import resto.db.DataClass;

/**
 * Цвет в RGB, каждая составляющая 0..255.
 */
@DataClass
public class RGBColor implements Serializable {
    private static final long serialVersionUID = 1L;

    private int red;
    private int green;
    private int blue;

    /**
     * Leaves all components at 0.
     */
    @ConstructorWithoutArgs
    protected RGBColor() {
    }

    public RGBColor(int red, int green, int blue) {
        this.red = red;
        this.green = green;
        this.blue = blue;
    }

    public int getRed() {
        return red;
    }

    public int getGreen() {
        return green;
    }

    public int getBlue() {
        return blue;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof RGBColor)) {
            return false;
        }
        RGBColor that = (RGBColor) o;
        return red == that.red && green == that.green && blue == that.blue;
    }

    @Override
    public int hashCode() {
        // Packs the components into one int, e.g. (255, 128, 0) gives 0xFF8000, so colours with
        // components in 0..255 get distinct hashes.
        return (red << 16) | (green << 8) | blue;
    }

    @Override
    public String toString() {
        // Two uppercase hex digits per component: (255, 128, 0) prints as "#FF8000".
        return String.format("#%02X%02X%02X", red, green, blue);
    }
}
