/*
 * Picks the customer display processor for a terminal and formats order data into the display's
 * four text fields. getInstance scans all stored CustomerDisplayDevice entities for one bound to
 * the terminal. With none it returns the no-op STUB, otherwise a fast-food or restaurant processor
 * around that device. Both processors share BaseCustomerDisplayProcessor, which puts a localized
 * total label and the formatted sum on the top line and the event detail on the bottom line, then
 * sends them to the device. The static helpers render sums with two decimals, amounts with up to
 * three, and percents as whole numbers.
 */
package resto.front.customer_display;

import java.math.BigDecimal;
import java.text.DecimalFormat;

import resto.RestoException;
import resto.back.store.Product;
import resto.core.RestoServiceLocator;
import resto.db.EntityManager;
import resto.devices.Terminal;
import resto.localization.LocalizationUtil;
import resto.localization.generated.RestoServerResources;
import resto.utils.io.StringPrintWriter;
import resto.utils.log4j.RestoLogger;

public class CustomerDisplayProcessorFactory {
    private static final RestoLogger LOG = RestoLogger.getLogger();

    private CustomerDisplayProcessorFactory() {
    }

    /**
     * Compares terminals by reference and returns the first match in the order getAll yields them,
     * or null when no device matches.
     */
    private static CustomerDisplayDevice getCustomerDisplay(Terminal terminal) {
        for (CustomerDisplayDevice customerDisplay : RestoServiceLocator.get(EntityManager.class).getAll(CustomerDisplayDevice.class)) {
            if (customerDisplay.getTerminal() == terminal) {
                return customerDisplay;
            }
        }
        return null;
    }

    /**
     * fastFoodMode only decides whether added items are shown. In both modes a missing display
     * yields STUB, so the result is never null.
     */
    public static CustomerDisplayProcessor getInstance(Terminal terminal, boolean fastFoodMode) {
        CustomerDisplayDevice customerDisplay = getCustomerDisplay(terminal);
        return customerDisplay == null ? CustomerDisplayProcessor.STUB :
                (fastFoodMode ? new FastFoodCustomerDisplayProcessor(customerDisplay) : new RestaurantCustomerDisplayProcessor(customerDisplay));
    }
    
    private static class RestaurantCustomerDisplayProcessor extends BaseCustomerDisplayProcessor {
        public RestaurantCustomerDisplayProcessor(CustomerDisplayDevice customerDisplay) {
            super(customerDisplay);
        }
        
        // Individual order items are not shown in restaurant mode.
        @Override
        public void showOrderItem(Product dish, BigDecimal amount, BigDecimal newDishSum, BigDecimal totalSum) {
        }
    }

    private static class FastFoodCustomerDisplayProcessor extends BaseCustomerDisplayProcessor {
        public FastFoodCustomerDisplayProcessor(CustomerDisplayDevice customerDisplay) {
            super(customerDisplay);
        }
    }
    
    private static class BaseCustomerDisplayProcessor implements CustomerDisplayProcessor {
        private final CustomerDisplayDevice display;

        public BaseCustomerDisplayProcessor(CustomerDisplayDevice display) {
            // Rejects a null device up front, since every method below calls it directly.
            if (display == null) {
                throw RestoException.format("Argument display is null");
            }
            this.display = display;
        }

        @Override
        public void showOrderItem(Product dish, BigDecimal amount, BigDecimal newDishSum, BigDecimal totalSum) {
            // Top line holds the total label and sum, bottom line the dish name and amount; for
            // example, amount 1.5 and total 250 show 1.5 beside the dish and 250.00 beside the
            // label. The call passes 0 as the max show time and no callback.
            display.displayText(0,
                LocalizationUtil.getMessage(RestoServerResources.CustomerDisplayProcessorFactory_TOTAL), formatSum(totalSum),
                dish.getName(), formatAmount(amount), null);
        }

        @Override
        public void showOrderItemDelete(Product dish, BigDecimal totalSum) {
            // A dash stands in place of the amount to mark the removed dish.
            display.displayText(0,
                LocalizationUtil.getMessage(RestoServerResources.CustomerDisplayProcessorFactory_TOTAL), formatSum(totalSum),
                dish.getName(), "-", null);
        }

        @Override
        public void showTotalSum(BigDecimal totalSum) {
            // Empty strings blank the bottom line while the total stays on top.
            display.displayText(0,
                LocalizationUtil.getMessage(RestoServerResources.CustomerDisplayProcessorFactory_TOTAL), formatSum(totalSum),
                "", "", null);
        }

        @Override
        public void showChangeSum(BigDecimal totalSum, BigDecimal changeSum) {
            display.displayText(0,
                LocalizationUtil.getMessage(RestoServerResources.CustomerDisplayProcessorFactory_TOTAL), formatSum(totalSum),
                LocalizationUtil.getMessage(RestoServerResources.CustomerDisplayProcessorFactory_SURRENDER), formatSum(changeSum), null);
        }

        @Override
        public void showDiscount(BigDecimal totalSum, BigDecimal discountPercent) {
            display.displayText(0,
                LocalizationUtil.getMessage(RestoServerResources.CustomerDisplayProcessorFactory_TOTAL), formatSum(totalSum),
                LocalizationUtil.getMessage(RestoServerResources.CustomerDisplayProcessorFactory_DISCOUNT), formatPercent(discountPercent), null);
        }

        @Override
        public void showIncrease(BigDecimal totalSum, BigDecimal increasePercent) {
            display.displayText(0,
                LocalizationUtil.getMessage(RestoServerResources.CustomerDisplayProcessorFactory_TOTAL), formatSum(totalSum),
                LocalizationUtil.getMessage(RestoServerResources.CustomerDisplayProcessorFactory_SURCHARGE), formatPercent(increasePercent), null);
        }

        @Override
        public void clearText() {
            // Zero time to idle; clearTextDelayed sends the same command with 5000 ms instead.
            display.displayIdle(0, null);
        }

        @Override
        public void clearTextDelayed() {
            display.displayIdle(5000, null);
        }
    }


    /**
     * printf-style two-decimal pattern, so 12.5 becomes 12.50.
     */
    private static String formatSum(BigDecimal sum) {
        return StringPrintWriter.sprintf("%.2f", sum);
    }

    private static String formatAmount(BigDecimal amount) {
        // Up to three decimals with trailing zeros dropped: 2 stays 2, 1.5 stays 1.5, and 0.1234
        // becomes 0.123. The value goes through doubleValue first.
        DecimalFormat decimalFormat = new DecimalFormat("0.###");
        return decimalFormat.format(amount.doubleValue());
    }

    private static String formatPercent(BigDecimal percent) {
        // Rounds to a whole number and adds a literal percent sign, so 10 becomes 10%.
        return StringPrintWriter.sprintf("%.0f%%", percent);
    }
}
