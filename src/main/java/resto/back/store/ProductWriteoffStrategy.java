/*
 * The product write-off strategies. DEFAULT is ASSEMBLE, yet getDefaultFor gives ASSEMBLE only for
 * SERVICE and RATE. It gives DIRECT for every other type, and also for null.
 */
package resto.back.store;

import resto.db.DataClassEntityField;
import resto.db.OldName;

@DataClassEntityField
public enum ProductWriteoffStrategy {
    DIRECT,
    @OldName("ASSEMLBE") ASSEMBLE;

    public static final ProductWriteoffStrategy DEFAULT = ASSEMBLE;

    public static ProductWriteoffStrategy getDefaultFor(ProductType productType) {
        return (productType == ProductType.SERVICE) || (productType == ProductType.RATE) ? ASSEMBLE : DIRECT;
    }
}
