/*
 * Pre-fills the geocode cache, when initialized as a server component, from coordinates already
 * stored on past deliveries. It does nothing when the cache age property or the fill-days property
 * is zero. Inside a Hibernate session it runs one SQL query over recent deliveries joined to their
 * street. For each row it builds the geocoding address from city, street, house, building and
 * index, and keeps one value per address in a local map. Only after the session ends are the
 * collected values handed to GeocodeCacheHolder.INSTANCE, each dated with its delivery day.
 */
package resto.front.delivery.geocode;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.Date;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.hibernate.validator.NotNull;
import org.joda.time.LocalDate;

import resto.RestoProperties;
import resto.config.ServerComponent;
import resto.core.RestoServiceLocator;
import resto.db.DBUtil;
import resto.db.EntityManager;
import resto.db.Guid;
import resto.db.QueryBuilder;
import resto.db.hibernate.HibernateSession;
import resto.front.address.City;
import resto.front.delivery.Delivery;
import resto.utils.DateUtils;
import resto.utils.log4j.RestoLogger;

public class GeocodeCacheInitializer implements ServerComponent {
	private static final RestoLogger LOG = RestoLogger.getLogger();
	
	@Override
	public void initialize() {
		int geocodeCacheExpireAgeDays = RestoServiceLocator.get(RestoProperties.class).getGeocodeCacheExpireAgeDays();
		if (geocodeCacheExpireAgeDays == 0) {
			LOG.debug("Cache of geocode is disabled.");
			return;
		}
		int geocodeCacheFillOldDataDays = RestoServiceLocator.get(RestoProperties.class).getGeocodeCacheFillOldDataDays();
		if (geocodeCacheFillOldDataDays == 0) {
			LOG.debug("Loading geocode cache from historical deliveries is disabled.");
			return;
		}
		LOG.info("Loading geocode cache by latitude and longitude from historical deliveries not older than " + geocodeCacheFillOldDataDays);
        // Looked up once outside the lambda and reused for every city lookup inside the session.
        final EntityManager em = RestoServiceLocator.get(EntityManager.class);
        // Insertion order follows the rows, newest delivery first, and carries over into the
        // holder's map when the entries are put there.
        final Map<String, GeocodeCacheValue> result = new LinkedHashMap<>();
        HibernateSession.exec(() -> {
            // Reads only deliveries whose date is after today minus the fill-days property (with
            // 7, the last seven days), newest first, excluding rows without coordinates. The LEFT
            // JOIN keeps deliveries without a street, which are then skipped in Java because
            // streetName is null.
            final QueryBuilder queryBuilder = new QueryBuilder(
                    "   SELECT date                                                                \n" +
                            "        , latitude, longitude                                                 \n" +
                            "        , address_house, address_building, address_index, address_street_id   \n" +
                            "        , s.name AS streetName, s.city AS cityId                              \n" +
                            "     FROM Delivery d                                                          \n" +
                            "LEFT JOIN Street s ON (d.address_street_id = s.id)                            \n" +
                            "    WHERE latitude IS NOT NULL                                                \n" +
                            "      AND longitude IS NOT NULL                                               \n" +
                            "      AND longitude <> 0                                                      \n" +
                            "      AND longitude <> 0                                                      \n" +
                            "      AND date > ?                                                            \n" +
                            " ORDER BY date DESC;                                                          \n", LocalDate.now().minusDays(geocodeCacheFillOldDataDays).toDate());
            final Connection connection = HibernateSession.getJDBCConnection();

            queryBuilder.executeQuery(connection, resultSet -> {
                while (resultSet.next()) {
                    final Date date = resultSet.getDate("date");
                    final BigDecimal latitude = resultSet.getBigDecimal("latitude");
                    final BigDecimal longitude = resultSet.getBigDecimal("longitude");
                    final String house = resultSet.getString("address_house");
                    final String building = resultSet.getString("address_building");
                    final String index = resultSet.getString("address_index");
                    final String streetName = resultSet.getString("streetName");
                    final Guid cityId = DBUtil.getGuid(resultSet, "cityId", connection);
                    // Rows lacking street, house, date or city cannot form a geocoding address and
                    // are skipped; building and index may be null.
                    if (streetName != null && house != null && date != null && cityId != null) {
                        final City city = em.get(City.class, cityId);
                        if (city != null) {
                            final Collection<DeliveryZonePoint> points = new ArrayList<>();
                            points.add(new DeliveryZonePoint(latitude, longitude));
                            // Built with the same helper that forms geocoding addresses, so the
                            // key has the format a later cache lookup uses.
                            final String geocodeAddress = DeliveryOrderGeocodeService.getAddressForGeocoding(city.getName(), streetName, house, building, index);
                            // Because rows come newest first, the first row for an address sets
                            // both the point and the entry date.
                            if (!result.containsKey(geocodeAddress)) {
                                result.put(geocodeAddress, new GeocodeCacheValue(points, new LocalDate(date)));
                            } else {
                                // address is already present - check its coordinates
                                if (result.get(geocodeAddress).getPositions().equals(points)) {
                                    result.remove(geocodeAddress);
                                    result.put(geocodeAddress, new GeocodeCacheValue(points, new LocalDate(date)));
                                }
                            }
                        }
                    }
                }
            });
        });
		// The count is of distinct addresses, not of delivery rows.
		LOG.info(String.format("%s addresses added in cache of geocode.", result.size()));
		// Each entry goes through the holder's synchronized put; entries already older than the
		// cache age limit are stored as well and removed by the next daily purge.
		result.entrySet().stream().forEach(e -> GeocodeCacheHolder.INSTANCE.put(e.getKey(), e.getValue()));
		if (LOG.isDebugEnabled()) {
			final String text = result.entrySet()
					.stream()
					.map(e -> String.format("%s: %s", e.getKey(), e.getValue().toString()))
					.limit(10)
					.collect(Collectors.joining("; "));
			LOG.debug(text);
		}
	}

	@NotNull
	private List<Delivery> getCourierDeliveries(int fillGeocodeCacheOldDataDays) {
		return HibernateSession.get().createCriteria(Delivery.class)
				.add(Delivery.DATE.satisfies(DateUtils.getBizDaysCriteria(LocalDate.now().minusDays(fillGeocodeCacheOldDataDays), LocalDate.now())))
				.add(Delivery.IS_SELF_SERVICE.isEqualTo(false))
				.add(Delivery.LATITUDE.isNotNull())
				.addOrder(Delivery.DATE.sortAsc())
				.list();
	}
}
