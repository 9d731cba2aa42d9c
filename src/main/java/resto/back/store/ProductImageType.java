/*
 * Two kinds of product image, a certificate of compliance and a certificate of quality, each
 * declared with a Russian display label.
 */
package resto.back.store;

import resto.db.DataClassEntityField;
import resto.localization.enums.LocalizableName;

@DataClassEntityField
public enum ProductImageType implements LocalizableName {

    CERTIFICATE_OF_COMPLIANCE("Сертификат соответствия"),
    CERTIFICATE_OF_QUALITY("Сертификат качества");

    ProductImageType(String name){}
    }
