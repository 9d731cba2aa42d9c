/*
 * Holds the result of a delivery heat map request: polygons and legend values, grid counts, a
 * center and bounding box, width, height and a color range. Two final flags, success and
 * isDeliveryZonesConfigurated, are fixed by the constructor that was used. The no-arg constructor
 * marks a successful result. createFail and noZoneListConfigurated build unsuccessful ones that
 * differ in the zone flag. All other fields start at zero and can be changed through setters.
 */
package resto.front.delivery.heatMap;

import com.google.common.collect.Lists;

import java.util.ArrayList;

import org.hibernate.validator.NotNull;

import resto.core.RestoServiceLocator;
import resto.db.DataClass;
import resto.db.EntityManager;
import resto.front.address.City;
import resto.front.address.dao.CityDao;
import resto.front.delivery.geocode.DeliveryGeocodeResponse;
import resto.front.delivery.geocode.DeliveryOrderGeocodeService;

@DataClass
public class DeliveryHeatMapInfo {

    /**
     * Both lists start empty, and their getters return the same list objects, so callers fill them
     * in place.
     */
    @NotNull
    @org.jetbrains.annotations.NotNull
    private ArrayList<DeliveryPolygon> polygons = Lists.newArrayList();
    @NotNull
    @org.jetbrains.annotations.NotNull
    private ArrayList<Double> legendValues = Lists.newArrayList();


    /**
     * Final, so only a constructor can set it.
     */
    private final boolean success;
    private final boolean isDeliveryZonesConfigurated;
    private int colorRange;

    private int xNumberOfPolygons;
    private int yNumberOfPolygons;
    private double centerLatitudeCoordinate;
    private double centerLongitudeCoordinate;

    private double minLatitudeCoordinate;
    private double minLongitudeCoordinate;

    private double maxLatitudeCoordinate;
    private double maxLongitudeCoordinate;

    private double width;
    private double height;

    /**
     * Sets both flags to true; every numeric field stays zero and both lists stay empty.
     */
    protected DeliveryHeatMapInfo() {
        success = true;
        isDeliveryZonesConfigurated = true;
    }

    /**
     * Takes height before width, in the reverse order of the width and height fields; swapping
     * them at a call site silently transposes the map size.
     */
    protected DeliveryHeatMapInfo(boolean success, boolean isDeliveryZonesConfigurated,
                                  double centerLatitudeCoordinate, double centerLongitudeCoordinate,
                                  double height, double width, int colorRange) {
        this.success = success;
        this.isDeliveryZonesConfigurated = isDeliveryZonesConfigurated;
        this.centerLatitudeCoordinate = centerLatitudeCoordinate;
        this.centerLongitudeCoordinate = centerLongitudeCoordinate;
        this.height = height;
        this.width = width;
        this.colorRange = colorRange;
    }

    /**
     * Looks up the default city through CityDao and loads it again through EntityManager. It then
     * geocodes that city's name with getSinglePoint, so a failed map can still be centered on the
     * city.
     */
    @org.jetbrains.annotations.NotNull
    public static DeliveryHeatMapInfo createFail() {
        EntityManager entityManager = RestoServiceLocator.getInstance().getService(EntityManager.class);
        CityDao cityDao = RestoServiceLocator.get(CityDao.class);
        City defaultCity = entityManager.get(City.class, cityDao.getDefaultCity().getId());
        // The entity lookup may return null; in that case an empty name is geocoded instead.
        String defaultCityName = (defaultCity != null) ? defaultCity.getName() : "";
        DeliveryGeocodeResponse defaultCityCoordinates = DeliveryOrderGeocodeService.getSinglePoint(defaultCityName);

        if (defaultCityCoordinates.isValid()) {
            Double cityCenterLatitude = defaultCityCoordinates.getLatitude().doubleValue();
            Double cityCenterLongitude = defaultCityCoordinates.getLongitude().doubleValue();
            // Marks the result unsuccessful but with zones configured; width, height and
            // colorRange are all zero.
            return new DeliveryHeatMapInfo(false, true, cityCenterLatitude, cityCenterLongitude, 0, 0, 0);
        }
        // Used when the city could not be geocoded, so the center falls back to latitude 0,
        // longitude 0.
        return new DeliveryHeatMapInfo(false, true, 0, 0, 0, 0, 0);
    }

    @org.jetbrains.annotations.NotNull
    public static DeliveryHeatMapInfo noZoneListConfigurated() {
        return new DeliveryHeatMapInfo(false, false, 0, 0, 0, 0, 0);
    }

    @org.jetbrains.annotations.NotNull
    public ArrayList<DeliveryPolygon> getPolygons() {
        return this.polygons;
    }

    @org.jetbrains.annotations.NotNull
    public ArrayList<Double> getLegendValues() {
        return this.legendValues;
    }

    public boolean isSuccessful() {
        return success;
    }

    public int getColorRange() {
        return colorRange;
    }

    public void setColorRange(int colorRange) {
        this.colorRange = colorRange;
    }

    public int getXNumberOfPolygons() {
        return xNumberOfPolygons;
    }

    public void setXNumberOfPolygons(int xNumberOfPolygons) {
        this.xNumberOfPolygons = xNumberOfPolygons;
    }

    public int getYNumberOfPolygons() {
        return yNumberOfPolygons;
    }

    public void setYNumberOfPolygons(int yNumberOfPolygons) {
        this.yNumberOfPolygons = yNumberOfPolygons;
    }

    public double getCenterLatitudeCoordinate() {
        return centerLatitudeCoordinate;
    }

    public void setCenterLatitudeCoordinate(double centerLatitudeCoordinate) {
        this.centerLatitudeCoordinate = centerLatitudeCoordinate;
    }

    public double getCenterLongitudeCoordinate() {
        return centerLongitudeCoordinate;
    }

    public void setCenterLongitudeCoordinate(double centerLongitudeCoordinate) {
        this.centerLongitudeCoordinate = centerLongitudeCoordinate;
    }

    public double getMinLatitudeCoordinate() {
        return minLatitudeCoordinate;
    }

    public void setMinLatitudeCoordinate(double minLatitudeCoordinate) {
        this.minLatitudeCoordinate = minLatitudeCoordinate;
    }

    public double getMinLongitudeCoordinate() {
        return minLongitudeCoordinate;
    }

    public void setMinLongitudeCoordinate(double minLongitudeCoordinate) {
        this.minLongitudeCoordinate = minLongitudeCoordinate;
    }

    public double getMaxLatitudeCoordinate() {
        return maxLatitudeCoordinate;
    }

    public void setMaxLatitudeCoordinate(double maxLatitudeCoordinate) {
        this.maxLatitudeCoordinate = maxLatitudeCoordinate;
    }

    public double getMaxLongitudeCoordinate() {
        return maxLongitudeCoordinate;
    }

    public void setMaxLongitudeCoordinate(double maxLongitudeCoordinate) {
        this.maxLongitudeCoordinate = maxLongitudeCoordinate;
    }

    public double getWidth() {
        return width;
    }

    public void setWidth(double width) {
        this.width = width;
    }

    public double getHeight() {
        return height;
    }

    public void setHeight(double height) {
        this.height = height;
    }
}
