/*
 * Kinds of connection check; each ConnectionTest records one of these as its type.
 */
package resto.iikobiz.testConnection;

import resto.db.DataClass;

@DataClass
public enum ConnectionTestType {
    CRM_ID_CHECK,
    HARDWARE_ID_CHECK,
    IIKO_BIZ_EXCHANGE,
    CONSUMERS_HEALTH,
    RABBIT_MQ_CONNECTION,
    NOMENCLATURE_UPLOAD,
    CUSTOMER_EXCHANGE,
    CITIES_STREETS_REGIONS_UPLOAD;
}
