/*
 * Fixed settings for the chain edition: it reports itself as a chain, takes its product name from
 * BrandInfo, has an empty front name, and asks for neither personal sessions nor receipt display.
 */
package resto.customization;

import resto.brand.out.BrandInfo;

public class ChainEdition implements Edition {

    public static final String NAME = "chain";

    public String getId() {
        return NAME;
    }

    public boolean isChain() {
        return true;
    }

    public String getProductName() {
        return BrandInfo.CHAIN;
    }

    public String getFrontName() {
        return "";
    }

    public boolean needOpenPersonalSession() {
        return false;
    }

    public boolean needDisplayReceipts() {
        return false;
    }
}
