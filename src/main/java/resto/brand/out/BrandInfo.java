/*
 * Holds product and module display names as string constants. REPLACEMENT_MAP exposes them under
 * keys equal to the constants' own names.
 */
package resto.brand.out;

import java.util.Map;

import com.google.common.collect.ImmutableMap;

/**
 * Названия продуктов и модулей, подставляемые в сообщения пользователю.
 * REPLACEMENT_MAP подставляет их в локализованные строки вида ${RMS}.
 */
public final class BrandInfo {
    public static final String BRAND = "Resto";
    public static final String BRAND_WEBSITE = "resto.example";
    /**
     * RMS and OFFICE_APP_WIN carry the same text.
     */
    public static final String RMS = "Resto Office";
    public static final String CHAIN = "Resto Chain";
    public static final String SERVER_INSTANCE = "Resto Server";
    public static final String OFFICE_APP_WIN = "Resto Office";
    public static final String CHAIN_APP_WIN = "Resto Chain Office";
    public static final String POS_APP = "Resto Front";
    public static final String POS_AGENT = "Resto Agent";
    public static final String FZ_MODULE = "Resto Franchise";
    public static final String CLOUD_API_LEGACY = "Resto Cloud API";
    /** Имя константы DeliveryGeocodeServiceType, используемой по умолчанию. */
    public static final String DELIVERY_GEOCODE_SERVICE_TYPE_DEFAULT_VALUE = "OPENSTREETMAP";

    /**
     * A new constant becomes substitutable only when a matching put is added here. ImmutableMap
     * rejects duplicate keys when it is built, and the built map cannot be changed.
     */
    public static final Map<String, String> REPLACEMENT_MAP = ImmutableMap.<String, String>builder()
            .put("BRAND", BRAND)
            .put("BRAND_WEBSITE", BRAND_WEBSITE)
            .put("RMS", RMS)
            .put("CHAIN", CHAIN)
            .put("SERVER_INSTANCE", SERVER_INSTANCE)
            .put("OFFICE_APP_WIN", OFFICE_APP_WIN)
            .put("CHAIN_APP_WIN", CHAIN_APP_WIN)
            .put("POS_APP", POS_APP)
            .put("POS_AGENT", POS_AGENT)
            .put("FZ_MODULE", FZ_MODULE)
            .put("CLOUD_API_LEGACY", CLOUD_API_LEGACY)
            .build();

    /**
     * The private constructor prevents instances; the class only holds constants.
     */
    private BrandInfo() {
    }
}
