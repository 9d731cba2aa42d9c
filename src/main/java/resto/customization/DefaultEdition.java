/*
 * Non-chain edition registered under the id "default": it names the product and the front
 * application from BrandInfo and asks for a personal session to be opened and for receipts to be
 * displayed; DemoEdition inherits all of this.
 */
package resto.customization;

import resto.brand.out.BrandInfo;
import resto.utils.log4j.RestoLogger;

public class DefaultEdition implements Edition {

    public static final String NAME = "default";

    public static final RestoLogger LOG = RestoLogger.getLogger(DefaultEdition.class);

    public String getId() {
        return NAME;
    }

    public boolean isChain() {
        return false;
    }

    public String getProductName() {
        return BrandInfo.RMS;
    }

    public String getFrontName() {
        return BrandInfo.POS_APP;
    }

    public boolean needOpenPersonalSession() {
        return true;
    }

    public boolean needDisplayReceipts() {
        return true;
    }
}
