/*
 * Keeps one process-wide map from a formatted address string to the geocoded points and the day
 * they were stored, so a repeated lookup of the same address can be answered locally. Callers ask
 * get before calling a geocoder and put the result afterwards; the public methods that use the map
 * are synchronized on the single INSTANCE, while the map itself is static. A maximum entry age in
 * days, read from properties, turns the cache off when it is zero. Each access drops over-age
 * entries once per calendar day, and a change of geocoder name or exact-address flag empties the
 * map.
 */
package resto.front.delivery.geocode;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.stream.Collectors;

import net.jcip.annotations.GuardedBy;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.joda.time.LocalDate;

import resto.RestoProperties;
import resto.core.RestoServiceLocator;
import resto.utils.DecimalUtils;
import resto.utils.log4j.RestoLogger;

/**
 * Хранилище географических координат.
 * Хранится карта: формализованный адрес -> географические координаты
 * 
 */
public class GeocodeCacheHolder {
	private static final RestoLogger LOG = RestoLogger.getLogger();
	public static final GeocodeCacheHolder INSTANCE = new GeocodeCacheHolder();
	/**
	 * Insertion-ordered, so iteration and the debug samples in removeOldData follow the order in
	 * which keys were first added.
	 */
	private static final Map<String, GeocodeCacheValue> CACHE = new LinkedHashMap<>(); 
	/**
	 * Settings seen on earlier lookups, compared by clearIfNeeded; the name stays null until the
	 * first get made while the cache is enabled.
	 */
	private boolean lastIsRequireExactAddressForGeocoding;
    private String lastDeliveryGeocodeServiceName;
	/**
	 * These counters only appear in the info log lines and are never reset, so they keep growing
	 * across days and across settings changes.
	 */
	private int countRequestToGeocode = 0;
	private int cacheHit = 0; 
	private int cacheMiss = 0;
	/**
	 * Day of the last age purge; it starts as the day the class loads, so the first purge runs on
	 * the first access on a later day.
	 */
	@GuardedBy("this")
	private LocalDate refreshDate = LocalDate.now();

	public synchronized void increaseCountRequestToGeocode() {
	    countRequestToGeocode++;
	}
	
	private synchronized void increaseHitCount() {
		cacheHit++;
	}

	private synchronized void increaseMissCount() {
		cacheMiss++;
	}

	@Nullable
	public synchronized Collection<DeliveryZonePoint> get(String key, @NotNull String geocodeServiceName, boolean requireExactAddress) {
		// A miss and a disabled cache both return null and both count as a miss; a cached empty
		// collection is a hit meaning the address was geocoded without usable points.
		Collection<DeliveryZonePoint> result = null;
		int maxGeocodeCacheAgeDays = RestoServiceLocator.get(RestoProperties.class).getGeocodeCacheExpireAgeDays();
		if (maxGeocodeCacheAgeDays == 0) {
			LOG.debug("Cache of geocode is disabled");
		} else {
			// Adopting the first caller's settings keeps clearIfNeeded from wiping the map on the
			// very first lookup.
			if (lastDeliveryGeocodeServiceName == null) {
				lastDeliveryGeocodeServiceName = geocodeServiceName;
				lastIsRequireExactAddressForGeocoding = requireExactAddress;
            }
			// A settings change empties the map before the daily purge runs, so the purge only
			// scans entries made under the current settings.
			clearIfNeeded(geocodeServiceName, requireExactAddress);
			refreshIfNeeded();
			GeocodeCacheValue value = CACHE.get(key);
			if (value != null) {
				increaseHitCount();
				return value.getPositions();
			}
		}
		increaseMissCount();
		return result;
	}

	public synchronized void put(@NotNull String key, @Nullable Collection<DeliveryZonePoint> positions, @NotNull LocalDate date) {
		// Each call to this overload adds one to the request counter reported in the logs.
		increaseCountRequestToGeocode();
		int maxGeocodeCacheAgeDays = RestoServiceLocator.get(RestoProperties.class).getGeocodeCacheExpireAgeDays();
		if (maxGeocodeCacheAgeDays == 0) {
			LOG.debug("Cache of geocode is disabled");
		} else {
			// Points whose X and Y are both zero are dropped, while a point with only one zero
			// coordinate is kept. Null positions become an empty list, so an address that gave no
			// result is still remembered until it ages out.
			final Collection<DeliveryZonePoint> validPositions = (positions == null) ?
					Collections.emptyList() :
					positions
							.stream()
							.filter(p -> !DecimalUtils.isZero(p.getX()) || !DecimalUtils.isZero(p.getY()))
							.collect(Collectors.toList());
			refreshIfNeeded();
			CACHE.put(key, new GeocodeCacheValue(validPositions, date));
		}
	}

	/**
	 * Stores a prepared value with its own date unchanged; the initializer loads historical
	 * entries this way, and unlike the other put it does not count a request.
	 */
	public synchronized void put(@NotNull String key, @NotNull GeocodeCacheValue value) {
		final int maxGeocodeCacheAgeDays = RestoServiceLocator.get(RestoProperties.class).getGeocodeCacheExpireAgeDays();
		if (maxGeocodeCacheAgeDays == 0) {
			LOG.debug("Cache of geocode is disabled");
		} else {
			refreshIfNeeded();
			CACHE.put(key, value);
		}
	}

	public synchronized void removeOldData() {
		final int maxGeocodeCacheAgeDays = RestoServiceLocator.get(RestoProperties.class).getGeocodeCacheExpireAgeDays();
		LOG.info("Clear geocode cache older than " + maxGeocodeCacheAgeDays);
		final LocalDate today = LocalDate.now();
		// Keys are collected first and removed after the loop, because removing from the map while
		// iterating its entry set would throw ConcurrentModificationException.
		final Collection<String> keysForRemove = new ArrayList<>();
		for(Map.Entry<String, GeocodeCacheValue> cashEntry: CACHE.entrySet()) {
			final String key = cashEntry.getKey();
			final GeocodeCacheValue value = cashEntry.getValue();
			// An entry survives for maxGeocodeCacheAgeDays full days after its date: with 30, an
			// entry dated day 1 gives day 31, so it is kept through day 31 and removed once today
			// is day 32.
			if (value.getDate().plusDays(maxGeocodeCacheAgeDays).isBefore(today)) {
				keysForRemove.add(key);
			}
		}
		LOG.debug(String.format("%s addresses remove from cache of geocode. Cache size before clear = %s", keysForRemove.size(), CACHE.size()));
		if (LOG.isDebugEnabled()) {
			// Built before the removal because it reads each value back from the map; only the
			// first ten keys are shown.
			final String text = keysForRemove
					.stream()
					.map(key -> String.format("%s: %s", key, CACHE.get(key).toString()))
					.limit(10)
					.collect(Collectors.joining((";")));
			LOG.debug(text);
		}
		keysForRemove.forEach(CACHE::remove);
	}

	private synchronized void refreshIfNeeded() {
		LocalDate today = LocalDate.now();
		// True only on the first cache access after the calendar day has changed, so the purge
		// runs at most once per day.
		if (!refreshDate.equals(today)) {
			LOG.debug(String.format("Geocode addresses cache cleared due to new local date: %s, previous: %s", today, refreshDate));
			LOG.info(String.format("Count of request to geocode service: %s, Count of cache hit: %s, Count of cache miss: %s ", countRequestToGeocode, cacheHit, cacheMiss));
			removeOldData();
			refreshDate = today;
		}
	}

	private synchronized void clearIfNeeded(@NotNull String geocodeServiceName, boolean requireExactAddress) {
		// Any change in geocoder name or exact-address requirement drops every entry, since points
		// found under other settings may differ.
		if (!geocodeServiceName.equals(lastDeliveryGeocodeServiceName) || requireExactAddress != lastIsRequireExactAddressForGeocoding) {
			LOG.debug(String.format("Clear all cache because geocode settings changed. New settings: geocodeServiceType: %s, isRequireExactAddressForGeocoding: %s" +
			 "Old settings: geocodeServiceType: %s, isRequireExactAddressForGeocoding: %s",
					geocodeServiceName, requireExactAddress, lastDeliveryGeocodeServiceName, lastIsRequireExactAddressForGeocoding));
			lastDeliveryGeocodeServiceName = geocodeServiceName;
			lastIsRequireExactAddressForGeocoding = requireExactAddress;
            LOG.info(String.format("Count of request to geocode service: %s, Count of cache hit: %s, Count of cache miss: %s ", countRequestToGeocode, cacheHit, cacheMiss));
			clear();
		}
	}

	public Map<String, GeocodeCacheValue> getAllData() {
		return CACHE;
	}

	private void clear() {
		LOG.debug(String.format("Cache size before clear = %s", CACHE.size()));
		CACHE.clear();
	}

}
