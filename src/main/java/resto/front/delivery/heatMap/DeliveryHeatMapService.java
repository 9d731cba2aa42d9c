/*
 * Builds a delivery heat map for a date range by first geocoding closed courier deliveries that
 * lack coordinates, then binning the located deliveries into a grid of cells sized in meters.
 * getDeliveryHeatMap drives a fixed pipeline that shares one DeliveryHeatMapInfo: bounding box,
 * grid dimensions, per-cell weights by report type, ascending sort, legend built from the sorted
 * cells, and finally the map center. Each step reads fields the previous step set, so the order of
 * calls matters. Geocoded coordinates are saved before the second query, so they are included in
 * the same call's grid.
 */
package resto.front.delivery.heatMap;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.springframework.util.StopWatch;

import resto.caller.Arg;
import resto.caller.Op;
import resto.core.RestoServiceLocator;
import resto.db.EntityManager;
import resto.front.address.DeliveryAddress;
import resto.front.address.dao.CityDao;
import resto.front.delivery.Delivery;
import resto.front.delivery.DeliveryRestrictions;
import resto.front.delivery.dao.DeliveryDao;
import resto.front.delivery.geocode.DeliveryGeocodeResponse;
import resto.front.delivery.geocode.DeliveryOrderGeocodeService;
import resto.front.delivery.geocode.DeliveryZonePoint;
import resto.front.marketing.MarketingSource;
import resto.rpc.RemoteService;
import resto.rpc.UsesDB;
import resto.utils.DateUtils;
import resto.utils.Pair;
import resto.utils.log4j.RestoLogger;

/**
 * Сервис для получения данных о тепловой карте курьерских доставок
 * Находит min longtitude/latitude, макс longtitude/latitude
 * Разбивает плоскость между двумя получеными точками на квадраты заданного размера
 * Складывает вес с параметра, выбранного в параметрах
 */
@RemoteService(name="deliveryHeatMapInfoCalculate")
public class DeliveryHeatMapService {
    private static final RestoLogger LOG = RestoLogger.getLogger();

    /**
     * Number of legend values produced whenever at least one non-zero cell remains.
     */
    final static int HEAT_MAP_LEGEND_PORTIONS_AMOUNT = 6;
    final static double DEGREES_IN_500_METERS = 0.001;
    /**
     * Multiplying an angular distance in radians by this value gives meters.
     */
    final static double EARTH_RADIUS = 6372795; // Radius of the Earth in meters
    /**
     * Equals π/180 and converts degrees to radians for the trigonometric calls.
     */
    final static double RADIANS_PER_DEGREE = 0.017453292519943295;
    final static int MINUTES_TO_SECONDS = 60;

    @Op(dontSendEntityUpdates = true, waitFlush = false)
    @UsesDB(write = true)
    public DeliveryHeatMapInfo getDeliveryHeatMap(@Arg("dateFrom") Date dateFrom, @Arg("dateTo") Date dateTo,
                                                  @Arg("polygonSideInMeters") int polygonSideInMeters,
                                                  @Arg("heatMapReportType") DeliveryHeatMapReportType heatMapReportType,
                                                  @Arg("marketingSource") MarketingSource marketingSource) {
        final DeliveryRestrictions restrictions = RestoServiceLocator.get(EntityManager.class).getSingleton(DeliveryRestrictions.class);
        // Without configured delivery zones, nothing is queried or geocoded.
        if (restrictions.getDeliveryZones().isEmpty()) {
            return DeliveryHeatMapInfo.noZoneListConfigurated();
        }

        final DeliveryDao dao = RestoServiceLocator.get(DeliveryDao.class);

        final StopWatch stopWatch = new StopWatch("GeocodeDeliveries");
        try {
            // The stopwatch is local to this call, so concurrent calls time independently.
            stopWatch.start();

            // Геокодируем доставки без координат
            geocodeDeliveries(dateFrom, dateTo, dao);
        } finally {
            stopWatch.stop();
        }

        LOG.info(String.format("All non self-service closed deliveries for the period from %s to %s were geocoded for %d ms.",
                dateFrom.toString(), dateTo.toString(), stopWatch.getLastTaskTimeMillis()));


        // Deliveries whose geocoding failed can still appear here without coordinates; every later
        // step skips them.
        final List<Delivery> deliveries = dao.getClosedCourierDeliveries(dateFrom, dateTo);

        if (deliveries.isEmpty()) {
            return DeliveryHeatMapInfo.createFail();
        }
        DeliveryHeatMapInfo deliveryHeatMap = new DeliveryHeatMapInfo();
        findMinMaxCoordinates(deliveries, deliveryHeatMap);
        calculateNumberOfPolygons(deliveryHeatMap, polygonSideInMeters);
        // Sorting must follow weighting and precede createLegend and calculateCenterCoordinates,
        // which both rely on ascending weight order.
        deliveryHeatMap = calculatePolygons(deliveryHeatMap, deliveries, marketingSource, heatMapReportType);
        polygonsSort(deliveryHeatMap.getPolygons());
        createLegend(deliveryHeatMap);
        // createLegend removes zero-weight cells, so the list can be empty here even though
        // deliveries were found; the check must come before calculateCenterCoordinates, which
        // reads the last element.
        if (deliveryHeatMap.getPolygons().isEmpty()) {
            return DeliveryHeatMapInfo.createFail();
        }
        calculateCenterCoordinates(deliveryHeatMap);
        return deliveryHeatMap;
    }
    /**
     * Находит минимальные и максимальные координаты среди координат курьерских доставок
     * @param deliveries список доставок
     * @param deliveryHeatMap контейнер с данными курьерских доставок
     */
    private static void findMinMaxCoordinates(List<Delivery> deliveries, DeliveryHeatMapInfo deliveryHeatMap) {
        // Starting values lie outside every valid latitude and longitude, so the first located
        // delivery replaces all four.
        double maxLatitude = -500;
        double minLatitude = 500;
        double maxLongitude = -500;
        double minLongitude = 500;
        for (Delivery delivery : deliveries) {
            if (delivery.getLongitude() != null && delivery.getLatitude() != null) { // Доставки без координат пропускаются
                if (delivery.getLatitude() > maxLatitude) {
                    maxLatitude = delivery.getLatitude();
                }
                if (delivery.getLatitude() < minLatitude) {
                    minLatitude = delivery.getLatitude();
                }
                if (delivery.getLongitude() > maxLongitude) {
                    maxLongitude = delivery.getLongitude();
                }
                if (delivery.getLongitude() < minLongitude) {
                    minLongitude = delivery.getLongitude();
                }
            }
        }
        deliveryHeatMap.setMaxLatitudeCoordinate(maxLatitude);
        deliveryHeatMap.setMinLatitudeCoordinate(minLatitude);
        deliveryHeatMap.setMaxLongitudeCoordinate(maxLongitude);
        deliveryHeatMap.setMinLongitudeCoordinate(minLongitude);
    }

    /**
     * Рассчитывается количество многоугольников
     * oX(longitude)Size/polygonSize + 1 - количество многоугольников
     */
    private static void  calculateNumberOfPolygons(DeliveryHeatMapInfo deliveryHeatMap, int polygonSize) {
        double maxLatitude = deliveryHeatMap.getMaxLatitudeCoordinate();
        double minLatitude = deliveryHeatMap.getMinLatitudeCoordinate();
        double maxLongitude = deliveryHeatMap.getMaxLongitudeCoordinate();
        double minLongitude = deliveryHeatMap.getMinLongitudeCoordinate();
        Coordinates minCoordinates = new Coordinates(minLatitude, minLongitude);
        Coordinates maxCoordinates = new Coordinates(maxLatitude, maxLongitude);
        // Measures the east-west extent along the southern edge and the north-south extent along
        // the western edge. Cell counts are floor(size / side) + 1; for example, 2300 m with 500 m
        // cells gives 4.6, which becomes 4 + 1 = 5 columns.
        double xSizeInMeters = calculateDistanceBetweenTwoPoints(minCoordinates.getLatitude(), minCoordinates.getLongitude(),
                minCoordinates.getLatitude(), maxCoordinates.getLongitude());
        double ySizeInMeters = calculateDistanceBetweenTwoPoints(minCoordinates.getLatitude(), minCoordinates.getLongitude(),
                maxCoordinates.getLatitude(), minCoordinates.getLongitude());
        if (xSizeInMeters != 0) {
            double xNumberOfPolygons = xSizeInMeters / polygonSize;
            deliveryHeatMap.setXNumberOfPolygons(Double.valueOf(xNumberOfPolygons).intValue() + 1);
        } else deliveryHeatMap.setXNumberOfPolygons(0);
        if (ySizeInMeters != 0) {
            double yNumberOfPolygons = ySizeInMeters / polygonSize;
            deliveryHeatMap.setYNumberOfPolygons(Double.valueOf(yNumberOfPolygons).intValue() + 1);
        } else deliveryHeatMap.setYNumberOfPolygons(0);
        double width;
        double height;
        if (deliveryHeatMap.getXNumberOfPolygons() > 0 && deliveryHeatMap.getYNumberOfPolygons() > 0) {
            // Cell sizes are in degrees: the span is split evenly into the counted cells, so each
            // cell is at most polygonSize meters. For example, a longitude span of 0.01 over 5
            // columns gives a width of 0.002.
            width = (deliveryHeatMap.getMaxLongitudeCoordinate() - deliveryHeatMap.getMinLongitudeCoordinate()) / deliveryHeatMap.getXNumberOfPolygons();
            height = (deliveryHeatMap.getMaxLatitudeCoordinate() - deliveryHeatMap.getMinLatitudeCoordinate()) / deliveryHeatMap.getYNumberOfPolygons();
        } else {
            // Размер по одной из осей нулевой — берем значения по умолчанию, чтобы не сломалось
            width = DEGREES_IN_500_METERS * 2;
            height = DEGREES_IN_500_METERS;
        }
        deliveryHeatMap.setWidth(width);
        deliveryHeatMap.setHeight(height);
    }
    /**
     * Рассчитывает расстояние между двумя точками, s = r * arccos(sin(lat1)*sin(lat2)+cos(lat1)*cos(lat2)*
     * cos(lon1-lon2))
     * @param startLatitude широта начальной точки
     * @param startLongitude долгота начальной точки
     * @param finishLatitude широта конечной точки
     * @param finishLongitude долгота конечной точки
     * @return расстояние между двумя точками в метрах
     */
    private static double calculateDistanceBetweenTwoPoints(double startLatitude, double startLongitude, double finishLatitude, double finishLongitude) {
        // This is the spherical law of cosines with degrees converted to radians. For 0.001° of
        // latitude at equal longitude it gives about 1.745e-5 rad × 6372795 ≈ 111 m.
        double angularDistance = StrictMath.acos(StrictMath.sin(startLatitude * RADIANS_PER_DEGREE) *
                StrictMath.sin(finishLatitude * RADIANS_PER_DEGREE) + StrictMath.cos(startLatitude * RADIANS_PER_DEGREE) *
                StrictMath.cos(finishLatitude * RADIANS_PER_DEGREE)* StrictMath.cos((startLongitude - finishLongitude) * RADIANS_PER_DEGREE));
        return angularDistance * EARTH_RADIUS;
    }
    /**
     * Рассчитываются многоугольники и выбирается вариант расчета суммы в них
     *  @see resto.front.delivery.heatMap.DeliveryHeatMapReportType
     */
    private DeliveryHeatMapInfo calculatePolygons(DeliveryHeatMapInfo deliveryHeatMap, List<Delivery> deliveries, MarketingSource marketingSource,
                                                  DeliveryHeatMapReportType heatMapReportType) {
        int yNumberOfPolygons = deliveryHeatMap.getYNumberOfPolygons();
        int xNumberOfPolygons = deliveryHeatMap.getXNumberOfPolygons();
        double minLatitude = deliveryHeatMap.getMinLatitudeCoordinate();
        double minLongitude = deliveryHeatMap.getMinLongitudeCoordinate();

        double xStep = deliveryHeatMap.getWidth();
        double yStep = deliveryHeatMap.getHeight();
        Map<Pair<Integer, Integer>, DeliveryPolygon> polygonsMap = new HashMap<>();

        for (Delivery delivery : deliveries) {
            if (delivery.getLatitude() != null && delivery.getLongitude() != null) {
                // Shifts are non-negative because the minimum came from this same delivery list,
                // so intValue acts as floor.
                double xShift = delivery.getLongitude() - minLongitude;
                double yShift = delivery.getLatitude() - minLatitude;

                double xCurrentPolygon = xShift / xStep;
                double yCurrentPolygon = yShift / yStep;

                // Точки, лежащие ровно на правой / верхней границе, относим к последнему полигону
                int xIndex = Double.valueOf(xCurrentPolygon).intValue() == xNumberOfPolygons ? (Double.valueOf(xCurrentPolygon).intValue()) - 1
                        : Double.valueOf(xCurrentPolygon).intValue();
                int yIndex = Double.valueOf(yCurrentPolygon).intValue() == yNumberOfPolygons ? (Double.valueOf(yCurrentPolygon).intValue()) - 1
                        : Double.valueOf(yCurrentPolygon).intValue();

                // Cells are created on demand, keyed by (column, row), so only cells holding at
                // least one located delivery exist.
                Pair<Integer, Integer> key = new Pair<>(xIndex, yIndex);
                if (!polygonsMap.containsKey(key)) {
                    // The corner is recomputed from the index rather than taken from the delivery,
                    // so all deliveries in a cell share the same corner.
                    double leftDownCornerLongitude = minLongitude + (xIndex * xStep);
                    double leftDownCornerLatitude = minLatitude + (yIndex * yStep);
                    DeliveryPolygon deliveryPolygon = new DeliveryPolygon(leftDownCornerLatitude, leftDownCornerLongitude);
                    polygonsMap.put(key, deliveryPolygon);
                }
                polygonProcess(polygonsMap, key, heatMapReportType, marketingSource, delivery);
            }
        }
        // Для средних значений делим накопленный вес на количество доставок
        for (DeliveryPolygon polygon : polygonsMap.values()) {
            if (heatMapReportType == DeliveryHeatMapReportType.DELIVERY_AMOUNT ||
                    heatMapReportType == DeliveryHeatMapReportType.MARKETING_SOURCE_DELIVERY_AMOUNT) {
                polygon.setWeight(polygon.getWeight());
            } else if (heatMapReportType == DeliveryHeatMapReportType.AVG_DELIVERY_TIME) {
                // The denominator counts only deliveries that had both times, and the integer cast
                // truncates the minutes.
                double weight = polygon.getWeight() / polygon.getDeliveryAmount();
                polygon.setWeight(Double.valueOf(weight).intValue());
            } else if (heatMapReportType == DeliveryHeatMapReportType.AVG_CHEQUE) {
                if (polygon.getDeliveryAmount() != 0) {
                    // The average is rounded down to a multiple of 10. For example, a sum of 2475
                    // over 2 deliveries is 1237.5; 1237.5 % 10 = 7.5, which leaves 1230.
                    double weight = polygon.getWeight() / polygon.getDeliveryAmount();
                    weight -= weight % 10;
                    polygon.setWeight(weight);
                } else{
                    polygon.setWeight(0);
                }
            }
        }
        deliveryHeatMap.getPolygons().addAll(polygonsMap.values());
        return deliveryHeatMap;
    }

    /**
     * Определяет тип расчета информации по полигону
     */
    private static void polygonProcess(Map<Pair<Integer, Integer>, DeliveryPolygon> polygonsMap, Pair<Integer, Integer> key,
                                       DeliveryHeatMapReportType heatMapReportType, MarketingSource marketingSource,
                                       Delivery delivery) {
        DeliveryPolygon polygon = polygonsMap.get(key);
        // The cell already exists because calculatePolygons inserts it before this call. The
        // weight accumulates a sum or count; averaging happens later in calculatePolygons.
        switch (heatMapReportType) {
            case DELIVERY_AMOUNT:
                polygon.incrementSpecialValue();
                break;
            case DELIVERY_SUM: // Сколько заработали на доставке в каждом полигоне
                if (delivery.getPayedSum() != null) {
                    polygon.addToSpecialValue(delivery.getPayedSum().doubleValue());
                }
                break;
            case AVG_CHEQUE: // Средняя сумма чека в каждом полигоне
                // The delivery counter rises only when a sum is present, so deliveries without
                // payment do not lower the average cheque.
                if (delivery.getPayedSum() != null) {
                    polygon.incrementDeliveryAmount();
                    polygon.addToSpecialValue(delivery.getPayedSum().doubleValue());
                }
                break;
            case AVG_DELIVERY_TIME: // Среднее время доставки в каждом полигоне
                if (delivery.getSendTime() != null  && delivery.getActualTime() != null) {
                    polygon.incrementDeliveryAmount();
                    // Dividing the absolute millisecond gap as longs truncates to whole minutes.
                    // For example, a 150000 ms gap gives 2.
                    Long timeInMinutes = (Math.abs(delivery.getActualTime().getTime() - delivery.getSendTime().getTime()) / DateUtils.MILLIS_PER_MINUTE);
                    polygon.addToSpecialValue(timeInMinutes);
                }
                break;
            default:
                // Считаем доставки с выбранным рекламным каналом
                if (delivery.getMarketingSource() != null &&
                        delivery.getMarketingSource().isMatchSource(marketingSource.getName())) {
                    polygon.incrementSpecialValue();
                }
                break;
        }
    }


    /**
     * Сортирует полигоны
     */
    private static void polygonsSort(@Nullable ArrayList<DeliveryPolygon> polygons) {
        if (polygons != null) {
            // Orders cells by ascending weight, so the heaviest cell ends up last. A null list is
            // left untouched.
            Collections.sort(polygons, (dP1, dP2) -> {
                if (dP1.getWeight() > dP2.getWeight()) {
                    return 1;
                } else if (dP1.getWeight() < dP2.getWeight()) {
                    return -1;
                }
                return 0;
            });
        }
    }


    /**
     * Создает список занчений для легенды
     * 6 значений, равномерно распределенных по количеству полигонов
     * Полигоны с нулевым весом удаляются
     * @param deliveryHeatMap контейнер со всей информацией о доставках
     */
    private static void createLegend(DeliveryHeatMapInfo deliveryHeatMap) {
        // Zero-weight cells are dropped here, for example cells whose deliveries all lacked a
        // payed sum or a matching source. The cell list is then replaced by the filtered one.
        ArrayList<Double> legendValues = deliveryHeatMap.getLegendValues();
        ArrayList<DeliveryPolygon> polygons = new ArrayList<>();
        for (DeliveryPolygon polygon : deliveryHeatMap.getPolygons()) {
            if (polygon.getWeight() != 0) {
                polygons.add(polygon);
            }
        }
        deliveryHeatMap.getPolygons().clear();
        deliveryHeatMap.getPolygons().addAll(polygons);
        int polygonsCount = polygons.size();
        if (polygonsCount == 0) {
            return;
        }
        // This is integer division of the cell count by 6. For example, 20 cells give (20 − 2) / 6
        // = 3.
        deliveryHeatMap.setColorRange((polygonsCount - (polygonsCount % HEAT_MAP_LEGEND_PORTIONS_AMOUNT)) / HEAT_MAP_LEGEND_PORTIONS_AMOUNT);

        // Если меньше 6 полигонов
        if (polygonsCount < HEAT_MAP_LEGEND_PORTIONS_AMOUNT) {
            // With fewer than 6 cells, the legend is padded with leading zeros and then every
            // weight is added in ascending order. For example, 4 cells give 0, 0, w1, w2, w3, w4.
            int diffLegendAndPolygons = HEAT_MAP_LEGEND_PORTIONS_AMOUNT - polygonsCount;
            for (int i = 0 ; i < diffLegendAndPolygons; i++) {
                legendValues.add(0D);
            }
            for (DeliveryPolygon polygon : polygons) {
                legendValues.add(polygon.getWeight());
            }
            return;
        }
        // Samples the sorted weights at multiples of colorRange and then adds the maximum. For
        // example, 20 cells use indices 3, 6, 9, 12, 15 and 19, which gives 6 ascending values.
        for (int i = 1; i < HEAT_MAP_LEGEND_PORTIONS_AMOUNT; i++) {
            int index = i * deliveryHeatMap.getColorRange();
            legendValues.add(polygons.get(index).getWeight());

        }
        legendValues.add(polygons.get(polygonsCount - 1).getWeight());
    }
    /**
     * Вычисляет координаты центра тепловой карты
     * @param deliveryHeatMap контейнер со всей информацией о доставках
     */
    private static void calculateCenterCoordinates(DeliveryHeatMapInfo deliveryHeatMap) {
        // After the ascending sort, the last cell has the highest weight. The center is set to
        // that cell's lower-left corner.
        deliveryHeatMap.setCenterLatitudeCoordinate(deliveryHeatMap.getPolygons().get(deliveryHeatMap.getPolygons().size() - 1).getLatitudeLeftDownCorner());
        deliveryHeatMap.setCenterLongitudeCoordinate(deliveryHeatMap.getPolygons().get(deliveryHeatMap.getPolygons().size() - 1).getLongitudeLeftDownCorner());
    }
    /**
     * Геокодирует все доставки без координат за выбранный период
     *
     * @param dateFrom дата начала периода
     * @param dateTo дата конца периода
     * @param dao dao для запросов в БД по действиям с доставками
     */
    private static void geocodeDeliveries(Date dateFrom, Date dateTo, final DeliveryDao dao) {
        List<Delivery> deliveries = dao.getClosedCourierDeliveriesWithoutCoordinates(dateFrom, dateTo);
        if (deliveries.isEmpty()) {
            return;
        }

        // Caches geocoding results per call, keyed by city, street, house and building, so a
        // repeated address is geocoded once. The postal index is passed to geocoding but is not
        // part of the key.
        Map<UniqueAddress, DeliveryZonePoint> knownAddresses = new HashMap<>();

        for (Delivery delivery : deliveries) {

            DeliveryAddress address = delivery.getAddress();
            if (address == null) {
                LOG.warn.format("Delivery %s has no address", delivery.toString());
                continue;
            }

            String city;

            if (address.getStreet().getCity() != null) {
                city = address.getStreet().getCity().getName();
            } else {
                // A street without a city falls back to the default city, which is also used in
                // the cache key.
                city = RestoServiceLocator.get(CityDao.class).getDefaultCity().getName();
            }
            String street = address.getStreet().getName();
            String house = address.getHouse();
            String building = address.getBuilding();
            String index = address.getIndex();

            UniqueAddress uniqueAddress = new UniqueAddress(city, street, house, building);

            DeliveryZonePoint knownAddress = knownAddresses.get(uniqueAddress);
            if (knownAddress == null) {
                String deliveryAddress = DeliveryOrderGeocodeService.getAddressForGeocoding(city, street, house, building, index);
                DeliveryGeocodeResponse deliveryZonePoint = DeliveryOrderGeocodeService.getSinglePoint(deliveryAddress);
                // A failed lookup is not cached and the delivery is not saved, so the same address
                // is tried again for the next delivery that has it.
                if (!deliveryZonePoint.isValid()) {
                    continue;
                }
                final double latitude = deliveryZonePoint.getLatitude().doubleValue();
                final double longitude = deliveryZonePoint.getLongitude().doubleValue();
                delivery.setLatitude(latitude);
                delivery.setLongitude(longitude);
                // The cached point stores latitude as X and longitude as Y, and the cache-hit
                // branch reads them back in that order.
                knownAddresses.put(uniqueAddress, new DeliveryZonePoint(deliveryZonePoint.getLatitude(), deliveryZonePoint.getLongitude()));
            } else {
                delivery.setLatitude(knownAddress.getX().doubleValue());
                delivery.setLongitude(knownAddress.getY().doubleValue());
            }
            // Each located delivery is persisted, whether its coordinates came from the service or
            // from the cache.
            dao.saveOrUpdate(delivery);
        }
    }
    /**
     * Immutable latitude and longitude pair used for the bounding-box corners.
     */
    public static class Coordinates {
        private final double latitude;
        private final double longitude;

        Coordinates(double latitude, double longitude) {
            this.latitude = latitude;
            this.longitude = longitude;
        }

        public double getLatitude() {
            return latitude;
        }

        public double getLongitude() {
            return longitude;
        }
    }
    /**
     * Cache key for geocoding. Its equals and hashCode use the same four fields, and a null
     * building matches only another null building.
     */
    private static class UniqueAddress {
        @NotNull
        private final String city;
        @NotNull
        private final String street;
        @NotNull
        private final String house;
        @Nullable
        private final String building;

        public UniqueAddress(@NotNull String city, @NotNull String street, @NotNull String house, @Nullable String building) {
            this.city = city;
            this.street = street;
            this.house = house;
            this.building = building;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) {
                return true;
            }
            if (o == null || getClass() != o.getClass()) {
                return false;
            }

            UniqueAddress uniqueAddress = (UniqueAddress) o;

            if (building != null ? !building.equals(uniqueAddress.building) : uniqueAddress.building != null) {
                return false;
            }
            if (!city.equals(uniqueAddress.city)) {
                return false;
            }
            if (!house.equals(uniqueAddress.house)) {
                return false;
            }
            if (!street.equals(uniqueAddress.street)) {
                return false;
            }
            return true;
        }

        @Override
        public int hashCode() {
            int result = city.hashCode();
            result = 31 * result + street.hashCode();
            result = 31 * result + house.hashCode();
            result = 31 * result + (building != null ? building.hashCode() : 0);
            return result;
        }
    }
}
