/*
 * Resolves a delivery address to map points and matches them against the delivery zones kept in
 * the DeliveryRestrictions singleton. findDeliveryZones uses a caller-supplied point when one is
 * given, otherwise it geocodes the address through geocodeInternal, and findDeliveryZonesByPoints
 * then either tests the zones or just returns the first point. geocodeInternal picks a provider,
 * first asks the shared GeocodeCacheHolder using the address, provider name and exactness flag,
 * and stores fresh results there with today's date. Zone membership is an even-odd ray-casting
 * test over each zone's ordered coordinates. A RestoException from geocoding is logged and turned
 * into a response built with true instead of being thrown.
 */
package resto.front.delivery.geocode;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.MessageFormat;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.joda.time.LocalDate;

import resto.RestoException;
import resto.RestoProperties;
import resto.caller.Arg;
import resto.caller.IgnoreUsageCheck;
import resto.caller.Op;
import resto.core.RestoServiceLocator;
import resto.db.EntityManager;
import resto.front.delivery.DeliveryRestrictions;
import resto.localization.LocalizationUtil;
import resto.localization.generated.RestoServerResources;
import resto.rpc.RemoteService;
import resto.rpc.UsesDB;
import resto.rpc.VisibleForFront;
import resto.utils.log4j.RestoLogger;

@RemoteService(name = "deliveryOrderGeocode")
public class DeliveryOrderGeocodeService {
    private static final RestoLogger LOG = RestoLogger.getLogger();

    /**
     * Возвращает все зоны доставки, которые содержат адрес доставки deliveryAddress или переданную точку deliveryAddressPoint,
     * если она указана.
     * @param deliveryAddress адрес доставки
     * @param deliveryAddressPoint заранее известные координаты точки адреса доставки, он же геокод. Опциональный.
     * @return результат выборки.
     */
    @IgnoreUsageCheck(value = "Used in Resto.Common.DeliveryRestrictions")
    @Op(waitFlush = false, dontSendEntityUpdates = true)
    @UsesDB(requiresSync = false)
    @VisibleForFront(impersonationMode = VisibleForFront.ImpersonationMode.ALLOWED, usedImplicitly = true)
    @NotNull
    public static DeliveryGeocodeResponse findDeliveryZones(@NotNull @Arg("deliveryAddress") final String deliveryAddress,
        @Nullable @Arg("deliveryAddressPoint") DeliveryZonePoint deliveryAddressPoint)
    {
        // The entity manager and restrictions are looked up on every call; the singleton supplies
        // both the zones and the geocoding settings.
        final EntityManager entityManager = RestoServiceLocator.get(EntityManager.class);
        final DeliveryRestrictions deliveryRestrictions = entityManager.getSingleton(DeliveryRestrictions.class);

        Collection<DeliveryZonePoint> points;

        // A supplied point skips geocoding and the cache entirely, and deliveryAddress is then not
        // used at all.
        if (deliveryAddressPoint != null) {
            LOG.info(String.format("Search delivery zones by point: latitude %s, longitude %s.",
                deliveryAddressPoint.getX(), deliveryAddressPoint.getY()));
            // Wrapping the point in a one-element list lets both branches share the same zone
            // search.
            points = Collections.singletonList(deliveryAddressPoint);
        } else {
            LOG.info(String.format("Search delivery zones '%s'", deliveryAddress));
            try {
                points = geocodeInternal(deliveryRestrictions.getDeliveryGeocodeServiceType(),
                    deliveryAddress, deliveryRestrictions.isRequireExactAddressForGeocoding());
            } catch (RestoException e) {
                LOG.error.stacktrace(e);
                // On a geocoding failure the zone search is skipped and the error response built
                // with true is returned.
                return new DeliveryGeocodeResponse(true);
            }
        }

        return findDeliveryZonesByPoints(points, deliveryRestrictions);
    }

    /**
     * Ищет и возвращает все зоны доставки, которые содержат хотя бы одну точку из переданных.
     * @param points Список проверяемых точек.
     * @param deliveryRestrictions Зоны доставки.
     * @return все зоны доставки, которые содержат хотя бы одну точку из переданных.
     */
	 @NotNull
    private static DeliveryGeocodeResponse findDeliveryZonesByPoints(
		 @Nullable Collection<DeliveryZonePoint> points,
		 @NotNull DeliveryRestrictions deliveryRestrictions) {

		 // With no zones configured and at least one point found, the first point comes back with
		 // an empty zone list; a null or empty point collection instead falls through and gets the
		 // no-argument response.
		 if (deliveryRestrictions.getDeliveryZones().isEmpty() && !CollectionUtils.isEmpty(points)) {
			 // Если зоны доставки отключены, но геокодинг сработал, то просто отдаём точку.
			 DeliveryZonePoint point = Iterables.get(points, 0);
			 return new DeliveryGeocodeResponse(point.getX(), point.getY(), Collections.<String>emptyList());
		 } else {
			 // Иначе, отдаём найденные зоны.
			 return findDeliveryZonesByGeocodeResponse(points, deliveryRestrictions.getDeliveryZones());
		 }
    }

    /**
     * Возвращает первую найденную точку адреса доставки.
     * @param deliveryAddress адрес доставки
     * @return result search
     */
    @Op(waitFlush = false, dontSendEntityUpdates = true)
    @UsesDB(requiresSync = false)
	 @NotNull
    public static DeliveryGeocodeResponse getSinglePoint(@NotNull @Arg("deliveryAddress") final String deliveryAddress) {
        // Follows the same geocoding path as findDeliveryZones but never looks at zones.
        LOG.info(String.format("Find geocode point '%s'", deliveryAddress));
        final EntityManager entityManager = RestoServiceLocator.get(EntityManager.class);
        final DeliveryRestrictions deliveryRestrictions = entityManager.getSingleton(DeliveryRestrictions.class);

        Collection<DeliveryZonePoint> points;
        try {
            points = geocodeInternal(deliveryRestrictions.getDeliveryGeocodeServiceType(),
                    deliveryAddress, deliveryRestrictions.isRequireExactAddressForGeocoding());
        } catch (RestoException e1) {
            LOG.error.stacktrace(e1);
            return new DeliveryGeocodeResponse(true);
        }
        // An empty result gives the no-argument response, which differs from the error response
        // built with true.
        if (points.isEmpty()) {
            return new DeliveryGeocodeResponse();
        }
        final DeliveryZonePoint point = Iterables.get(points, 0);

        return new DeliveryGeocodeResponse(point.getX(), point.getY(), Collections.<String>emptyList());
    }

    /**
     * Builds the address string sent to geocoding. A non-empty configured MessageFormat pattern
     * receives city, street, house, building and index as arguments 0 to 4, with a null building
     * or index replaced by an empty string; for example the pattern "{1} {2}, {0}" with city
     * "Kazan", street "Baumana", house "5" gives "Baumana 5, Kazan". If that pattern throws
     * IllegalArgumentException, the error is logged and the localized formats are used. The
     * localized formats never include the index.
     */
    public static String getAddressForGeocoding(@NotNull final String city, @NotNull final String street, @NotNull final String house, @Nullable final String building, @Nullable final String index) {
        final String geocodeAddressFormat = RestoServiceLocator.get(RestoProperties.class).getDeliveryRestrictionsAddressFormat();
        if (!geocodeAddressFormat.isEmpty()) {
            try {
                return MessageFormat.format(geocodeAddressFormat, new Object[]{city, street, house, building != null ? building : "", index != null ? index : ""});
            } catch (IllegalArgumentException e) {
                LOG.error.format(e, "Can't parse geocode format: %s", new Object[]{geocodeAddressFormat});
            }
        }
        // The full format is chosen only when building is not blank; otherwise the short format
        // takes city, street and house alone.
        return StringUtils.isNotBlank(building) ? LocalizationUtil.getMessage(RestoServerResources.DeliveryRestrictionsFullAddressFormat, new Object[]{city, street, house, building})
                : LocalizationUtil.getMessage(RestoServerResources.DeliveryRestrictionsShortAddressFormat, new Object[]{city, street, house});
    }

    /**
     * Геокодирует адрес доставки, используя кэш найденных точек.
     * @param geocodeServiceType Сервис геокодирования (Yandex / Google / OSM / 2GIS).
     * @param deliveryAddress Адрес для геокодирования.
     * @param requireExactAddress Требовать точное местоположение адреса.
     * @return Список точек адреса.
     */
	 @VisibleForTesting
    @NotNull
    public static Collection<DeliveryZonePoint> geocodeInternal(
		 @NotNull DeliveryGeocodeServiceType geocodeServiceType,
		 @NotNull String deliveryAddress,
		 boolean requireExactAddress) {

        final GeocodeService geocodeService;
        // When TrnGeocodeService is enabled it is used whatever type is configured.
        if (TrnGeocodeService.isEnabled()) {
            geocodeService = RestoServiceLocator.get(TrnGeocodeService.class);
        } else if (geocodeServiceType == DeliveryGeocodeServiceType.YANDEX) {
            geocodeService = RestoServiceLocator.get(YandexGeocodeService.class);
        } else if (geocodeServiceType == DeliveryGeocodeServiceType.GOOGLE) {
            geocodeService = RestoServiceLocator.get(GoogleGeocodeService.class);
        } else if (geocodeServiceType == DeliveryGeocodeServiceType.OPENSTREETMAP) {
            geocodeService = RestoServiceLocator.get(OsmGeocodeService.class);
        } else if (geocodeServiceType == DeliveryGeocodeServiceType.TWOGIS) {
            geocodeService = RestoServiceLocator.get(TwoGisGeocodeService.class);
        } else {
            // An unsupported type throws RestoException, which both public callers catch and turn
            // into the error response.
            throw RestoException.format("Not supported geocode service type %s", geocodeServiceType);
        }
        final String geocodeServiceName = geocodeService.getGeocodeServiceName();

        // A null return means a cache miss; an empty collection is a cached answer and is returned
        // as is.
        Collection<DeliveryZonePoint> points = GeocodeCacheHolder.INSTANCE.get(deliveryAddress, geocodeServiceName, requireExactAddress);
        if (points != null) {
            LOG.info("Geocode positions get from cache.");
            logFoundPositions(geocodeServiceName, points);
            return points;
        }

        points = geocodeService.doGeocode(deliveryAddress, requireExactAddress);
        logFoundPositions(geocodeServiceName, points);
        // Results are stored even when empty, so a not-found answer is also served from the cache
        // on later calls.
        GeocodeCacheHolder.INSTANCE.put(deliveryAddress, points, LocalDate.now());
        return points;
    }

    /**
     * Ищет и возвращает все зоны доставки, которые содержат хотя бы одну точку из переданных.
     * @param points Список проверяемых точек.
     * @param deliveryZones Зоны доставки.
     * @return все зоны доставки, которые содержат хотя бы одну точку из переданных.
     */
	 @NotNull
    private static DeliveryGeocodeResponse findDeliveryZonesByGeocodeResponse(@Nullable Collection<DeliveryZonePoint> points, @NotNull Iterable<DeliveryZone> deliveryZones) {
        // A null or empty collection yields the no-argument response before any zone is tested.
        if (points == null || points.isEmpty()) {
            return new DeliveryGeocodeResponse();
        }

        // Points are tried in iteration order and the first point lying in at least one zone wins,
        // returning every zone that contains that point; later points are not tested.
        for (DeliveryZonePoint point : points) {
            Collection<String> foundZones = Lists.newArrayList();
            final DeliveryZonePoint checkedPoint = new DeliveryZonePoint(point.getX(), point.getY());
            for (DeliveryZone deliveryZone : deliveryZones) {
                // The zone's coordinates are copied into a list because containsInPoligon reads
                // vertices by index.
                if (containsInPoligon(checkedPoint, Lists.newArrayList(deliveryZone.getCoordinates()))) {
                    foundZones.add(deliveryZone.getName());
                }
            }
            if (!foundZones.isEmpty()) {
                return new DeliveryGeocodeResponse(point.getX(), point.getY(), foundZones);
            }
        }
        // When no point falls in any zone, the first point is returned with an empty zone list.
        return new DeliveryGeocodeResponse(Iterables.get(points, 0).getX(), Iterables.get(points, 0).getY(), Collections.<String>emptyList());
    }

    /**
     * Even-odd ray casting: a horizontal ray is cast from the point towards larger X, and each
     * polygon edge it crosses flips the result, so an odd count means inside. A list with no
     * vertices never enters the loop and gives false.
     */
    private static boolean containsInPoligon(DeliveryZonePoint pointToCheck, List<DeliveryZonePoint> points) {
        boolean result = false;
        // j starts at the last vertex so the first edge runs from the last vertex to the first,
        // closing the polygon without repeating the first point in the list.
        for (int i = 0, j = points.size() - 1; i < points.size(); j = i++) {
            // An edge counts only when exactly one endpoint has Y strictly above the point's Y; a
            // vertex lying exactly on that line counts as below, so a crossing through a shared
            // vertex is not counted twice.
            if (( points.get(i).getY().compareTo(pointToCheck.getY()) > 0) != ( points.get(j).getY().compareTo(pointToCheck.getY()) > 0)) {
                // если ребро пересекает прямую параллельную оси X
                // проходящую через точку Y.
                BigDecimal deltaX = points.get(j).getX().subtract(points.get(i).getX());
                BigDecimal deltaY = points.get(j).getY().subtract(points.get(i).getY());
                BigDecimal bX = points.get(i).getX();
                // deltaY is never zero here because the check above requires the endpoints' Y
                // values to differ. The quotient is rounded to 5 decimal places. Example: with
                // vertex i at (0,0), vertex j at (2,4) and the point at (0.5,2), the crossing X is
                // 2*2/4+0 = 1.00000, and 0.5 < 1 flips the result.
                BigDecimal val =  deltaX.multiply(pointToCheck.getY().subtract(points.get(i).getY()))
                        .divide( deltaY, 5, RoundingMode.HALF_UP).add( bX); // находим Х точку пересечения ребра и прямой

                // The test is strict, so a point whose X equals the crossing X does not flip the
                // result.
                if(pointToCheck.getX().compareTo(val) < 0) {
                    // луч из точки вправо пересекает ребро
                    result = !result; // смена четности
                }
            }
        }

        return result;
    }

    /**
     * Writes every point in one log line such as "name Geocode positions: (1 2);(3 4);", or a
     * "nothing found" line when the collection is empty.
     */
    private static void logFoundPositions(@NotNull String geocodeServiceName, @NotNull Collection<DeliveryZonePoint> geocodeResults) {
        if (geocodeResults.isEmpty()) {
            LOG.info(String.format("%s Geocode positions: nothing found.", geocodeServiceName));
        } else {
            final StringBuilder stringBuilder = new StringBuilder(String.format("%s Geocode positions: ", geocodeServiceName));
            for (DeliveryZonePoint point : geocodeResults) {
                stringBuilder.append(String.format("(%s %s);", point.getX(), point.getY()));
			}

			LOG.info(stringBuilder.toString());
		}
	}
}
