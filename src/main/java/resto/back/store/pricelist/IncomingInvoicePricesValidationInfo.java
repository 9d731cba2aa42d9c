/*
 * Validation result for incoming invoice price checks. Besides the messages kept by
 * SimpleValidationInfo, it carries three independent flags: a price list validation error, an
 * exceeded price list deviation, and a price missing from the price list. Each flag starts false
 * and changes only through its setter.
 */
package resto.back.store.pricelist;

import resto.validate.SimpleValidationInfo;

public class IncomingInvoicePricesValidationInfo extends SimpleValidationInfo {
    private boolean priceListValidationError = false;
    private boolean priceListDeviationExceed = false;
    private boolean priceIsNotInPriceList = false;

    public void setPriceListDeviationExceed(boolean priceListDeviationExceed) {
        this.priceListDeviationExceed = priceListDeviationExceed;
    }

    public boolean isPriceListDeviationExceed() {
        return priceListDeviationExceed;
    }

    public void setPriceListValidationError(boolean priceListValidationError) {
        this.priceListValidationError = priceListValidationError;
    }

    public boolean isPriceListValidationError() {
        return priceListValidationError;
    }

    public void setPriceIsNotInPriceList(boolean priceIsNotInPriceList) {
        this.priceIsNotInPriceList = priceIsNotInPriceList;
    }

    public boolean isPriceIsNotInPriceList() {
        return priceIsNotInPriceList;
    }
}
