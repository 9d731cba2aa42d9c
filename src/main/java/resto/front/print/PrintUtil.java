/*
 * Lays out receipt text to a printer's character width and picks the printer chains that tickets
 * and reports go to. Text passes through adjustTextWidth line by line in four passes: newline
 * markers break long lines, cut segments shrink, split segments wrap, and any remaining overflow
 * is truncated once all layout tags are stripped. Printer lookups prefer a terminal binding from
 * TerminalsSettings, then a restaurant-section or group printer, then a NullPrinter, and wrap the
 * choice with a reserve printer in a PrinterChain. The aggregation methods merge order entries
 * that match on dish, price, deleted flag and choices into PrintItemInfo rows with summed amounts
 * and sums.
 */
package resto.front.print;

import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jetbrains.annotations.Nullable;

import resto.RestoException;
import resto.config.CookingPlaceType;
import resto.config.RestaurantSection;
import resto.config.TerminalsSettings;
import resto.db.Guid;
import resto.devices.IPrinterDevice;
import resto.devices.NullPrinter;
import resto.devices.Terminal;
import resto.devices.agent.AgentOkResult;
import resto.devices.agent.Callback;
import resto.front.CafeSetup;
import resto.front.order.ChoiceOrderItem;
import resto.front.order.OrderEntry;
import resto.front.order.OrderItem;
import resto.localization.LocalizationUtil;
import resto.localization.generated.RestoServerResources;
import resto.utils.DecimalUtils;

public class PrintUtil {
    /**
     * Text inside a cut pair may lose spaces or trailing characters when its line is too wide; the
     * tags themselves are removed before output.
     */
    public static final String CUT_TAG_OPEN = "<cut>";
    public static final String CUT_TAG_CLOSE = "</cut>";
    /**
     * Marks a point where an over-wide line may be broken; the last such marker on the line is
     * used first.
     */
    public static final String NEW_LINE_TAG = "<new_line>";
    /**
     * Padding for getRightAlign: inside a cut pair, this run of spaces shrinks until the line
     * exactly fills the width.
     */
    public static final String BLANK_LINE = "                                                                      ";
    /**
     * Text inside a split pair is wrapped onto as many lines as needed instead of being shortened.
     */
    public static final String SPLIT_TAG_OPEN = "<split>";
    public static final String SPLIT_TAG_CLOSE = "</split>";
    public static final String SEPARATOR2 = "------------------------------------------";

    /**
     * Negative lengths come from callers that subtract an overflow larger than the string; they
     * are mapped to a caller-chosen fallback.
     */
    private static int normalizeInt(int number, int defaultNum) {
        return (number >= 0 ? number : defaultNum);
    }

    /**
     * Returns at most maxLen leading characters; a negative maxLen gives an empty string rather
     * than an exception.
     */
    public static String cutString(String s, int maxLen) {
        return s.substring(0, normalizeInt(Math.min(s.length(), maxLen), 0));
    }

    /**
     * Drops the first maxLen characters and returns the rest; a negative maxLen maps to the full
     * length, giving an empty string.
     */
    public static String cutStringTail(String s, int maxLen) {
        return s.substring(normalizeInt(Math.min(s.length(), maxLen), s.length()), s.length());
    }

    /**
     * Returns text with every line ending in a newline. Trailing empty lines disappear because
     * String.split drops trailing empty strings. The tag passes may call this method again on
     * rewritten text, so nested results are already cleaned.
     */
    public static String adjustTextWidth(String text, int width) {
        // Windows line ends are folded first so the later splits on a single newline see every
        // line.
        text = text.replaceAll("\\r\\n", "\n");
        StringBuilder trimResult = new StringBuilder();
        StringBuilder cutResult = new StringBuilder();
        StringBuilder splitResult = new StringBuilder();
        StringBuilder result = new StringBuilder();
        // Pass one: an over-wide line containing a newline marker is broken there and the pieces
        // are processed again.
        for (String str : text.split("\n")) {
            trimResult.append(checkNewLineTag(str, width));
        }
        // Pass two: shrinks cut segments on any line that is still too wide.
        for (String str : trimResult.toString().split("\n")) {
            cutResult.append(checkCutTag(str, width))
                    .append("\n");
        }
        // Pass three: wraps split segments; lines without them come back unchanged with a newline.
        for (String str : cutResult.toString().split("\n")) {
            splitResult.append(checkSplitTag(str, width));
        }
        // Final pass: tags are stripped, and a line still too wide is cut to the width counted
        // without font and bold tags.
        for (String str : splitResult.toString().split("\n")) {
            String res = clearTags(str);
            // Lines equal to the localized printer-cut or kitchen-call messages are never
            // truncated; the dish printers built below prefix every ticket with the kitchen-call
            // message.
            if (!LocalizationUtil.getMessage(RestoServerResources.CutPrinter).equals(str)
                    && !LocalizationUtil.getMessage(RestoServerResources.CutPrinter).equals(str + "\n")
                    && !LocalizationUtil.getMessage(RestoServerResources.KitchenCall).equals(str)
                    && !LocalizationUtil.getMessage(RestoServerResources.KitchenCall).equals(str + "\n")
                    && getDif(res, width) > 0) {
                // The cut keeps res.length() minus the visible overflow, so font and bold tags
                // inside the line still count towards the kept characters.
                res = cutString(res, res.length() - getDif(res, width));
            }
            result.append(res).append("\n");
        }
        return result.toString();
    }

    public static String markToCut(String text) {
        return CUT_TAG_OPEN + text + CUT_TAG_CLOSE;
    }

    /**
     * A dash run long enough to be trimmed by the cut pass to the exact line width.
     */
    public static String addSeparator() {
        return markToCut("------------------------------------------------------------");
    }

    public static String addDoubleSeparator() {
        return markToCut("============================================================");
    }

    public static String markToSplit(String text) {
        return SPLIT_TAG_OPEN + text + SPLIT_TAG_CLOSE;
    }

    public static String markNewLine() {
        return NEW_LINE_TAG;
    }

    /**
     * Example with width 42: "A" + getRightAlign() + "9.99" overflows by the padding excess, the
     * cut pass removes that many spaces, and "9.99" ends at column 42.
     */
    public static String getRightAlign() {
        return CUT_TAG_OPEN + BLANK_LINE + CUT_TAG_CLOSE;
    }

    /**
     * The tags contain no regex metacharacters, so replaceAll removes them literally.
     */
    private static String clearTags(String text) {
        return text.replaceAll(CUT_TAG_OPEN, "").replaceAll(CUT_TAG_CLOSE, "").replaceAll(NEW_LINE_TAG, "")
                .replaceAll(SPLIT_TAG_OPEN, "").replaceAll(SPLIT_TAG_CLOSE, "");
    }

    /**
     * Positive result means the line is that many visible characters too wide; font tags <f0> to
     * <f2>, bold tags and layout tags do not count.
     */
    private static int getDif(String text, int width) {
        String res = text.replaceAll("<f0>", "").replaceAll("<f1>", "").replaceAll("<f2>", "")
                .replaceAll("</?b>", "");
        res = clearTags(res);
        return res.length() - width;
    }

    /**
     * Replacing only the last marker moves the tail to its own line; the recursive call handles
     * earlier markers if the head is still too wide.
     */
    private static String checkNewLineTag(String text, int width) {
        int dif = getDif(text, width);
        return (dif > 0 && text.contains(NEW_LINE_TAG)) ? adjustTextWidth(replaceLastLiteral(text, NEW_LINE_TAG, "\n"), width) : text + "\n";
    }

    /**
     * Shrinks cut segments by the line's overflow in order: first spaces (trailing, then leading)
     * from each segment left to right, then characters from the end of each segment.
     */
    private static String checkCutTag(String text, int width) {
        List<String> cuttings = getTokens(text, CUT_TAG_OPEN, CUT_TAG_CLOSE);
        int dif = getDif(text, width);
        if (dif > 0 && !cuttings.isEmpty()) {
            List<String> trimmedCuttings = new ArrayList<>();
            // Example, width 10: "Total<cut>   12.50</cut>" overflows by 3; trimLeft removes the
            // three leading spaces, dif becomes 0 and the second loop keeps "12.50" whole.
            for (String str : cuttings) {
                String res = trim(clearTags(str), dif);
                dif -= str.length() - res.length();
                trimmedCuttings.add(res);
            }
            List<String> resultCuttings = new ArrayList<>();
            // When the remaining dif exceeds a segment's length, cutString gets a negative length
            // and the segment becomes empty; once dif is zero or less, segments are kept as they
            // are.
            for (String str : trimmedCuttings) {
                String res = cutString(str, str.length() - dif);
                dif -= str.length() - res.length();
                resultCuttings.add(res);
            }
            // Each original "<cut>…</cut>" is swapped, first occurrence first, for its shortened
            // text without tags.
            return replace(text, cuttings, resultCuttings, CUT_TAG_OPEN, CUT_TAG_CLOSE);

        } else {
            return text;
        }
    }

    /**
     * Over-wide lines with split segments are handled one segment per call, each call recursing
     * through adjustTextWidth until the line fits or holds no split pair.
     */
    private static String checkSplitTag(String text, int width) {
        List<String> cuttings = getTokens(text, SPLIT_TAG_OPEN, SPLIT_TAG_CLOSE);
        int dif = getDif(text, width);
        if (dif > 0 && !cuttings.isEmpty()) {
            // Text before the split segment is moved to its own line so the wrapped segment starts
            // at column zero.
            if (!text.startsWith(SPLIT_TAG_OPEN)) {
                return adjustTextWidth(replaceFirstLiteral(text, SPLIT_TAG_OPEN, "\n" + SPLIT_TAG_OPEN), width);
            }
            List<String> splittedCuttings = new ArrayList<>();
            List<String> currentCutting = new ArrayList<>();
            String str = cuttings.get(0);
            // Up to width spaces are trimmed from each end before wrapping, and inner tags are
            // dropped.
            String res = split(trim(clearTags(str), width), width);
            splittedCuttings.add(res);
            currentCutting.add(str);
            // Only the first segment is replaced here; later split pairs on the line are handled
            // by the recursive pass.
            return adjustTextWidth(replace(text, currentCutting, splittedCuttings, SPLIT_TAG_OPEN, SPLIT_TAG_CLOSE), width);
        }
        // Adds the newline that the pass-three loop relies on to keep lines apart.
        return text + "\n";
    }


    /**
     * Both lists must be the same length and in the order the segments appear in text.
     */
    private static String replace(String text, List<String> initialCuttings, List<String> resultCuttings,
                                  String tagOpen, String tagClose) {
        String result = text;
        for (int i = 0; i < initialCuttings.size(); i++) {
            result = replaceFirstLiteral(result, tagOpen + initialCuttings.get(i) + tagClose, resultCuttings.get(i));
        }
        return result;
    }

    /**
     * The pattern is literal and the replacement is quoted, so characters such as $ or \ in
     * printed text are copied unchanged.
     */
    public static String replaceFirstLiteral(String text, String target, String replacement) {
        return Pattern.compile(target, Pattern.LITERAL).matcher(text)
                .replaceFirst(Matcher.quoteReplacement(replacement));
    }

    /**
     * Precondition: target must occur in text; otherwise lastIndexOf gives -1 and
     * StringBuilder.replace throws.
     */
    public static String replaceLastLiteral(String text, String target, String replacement) {
        int index = text.lastIndexOf(target);
        StringBuilder buffer = new StringBuilder(text);
        return buffer.replace(index, index + target.length(), replacement).toString();
    }


    /**
     * Inserts a newline after every width characters; the "+ i" offset accounts for newlines
     * already inserted. Example, width 10 and 25 characters: breaks at 10 and 21 give lines of 10,
     * 10 and 5; an exact multiple of width ends with a newline.
     */
    private static String split(String text, int width) {
        StringBuilder result = new StringBuilder(text);
        for (int i = 0; i < text.length() / width; i++) {
            result.insert((i + 1) * width + i, "\n");
        }
        return result.toString();
    }

    /**
     * Removes at most dif spaces in total, trailing ones first, passing the unspent budget to
     * trimLeft.
     */
    public static String trim(String text, int dif) {
        String result = text;
        if (dif > 0) {
            result = trimRight(text, dif);
            dif -= text.length() - result.length();
            result = trimLeft(result, dif);
        }
        return result;
    }

    /**
     * Stops at the first non-space character or when the budget runs out; a string of nothing but
     * spaces within budget becomes empty.
     */
    public static String trimRight(String text, int dif) {
        int idx = text.length() - 1;
        if (text.isEmpty() || dif <= 0) {
            return text;
        } else {
            while (idx >= 0 && text.charAt(idx) == ' ' && dif > 0) {
                dif--;
                idx--;
            }
            return (idx < 0) ? "" : text.substring(0, idx + 1);
        }
    }

    /**
     * Mirror of trimRight from the start of the string; returns an empty string when every
     * character was a space within budget.
     */
    public static String trimLeft(String text, int dif) {
        int idx = 0;
        if (text.isEmpty() || dif <= 0) {
            return text;
        } else {
            while (idx < text.length() && text.charAt(idx) == ' ' && dif > 0) {
                dif--;
                idx++;
            }
            return (idx >= 0 && idx < text.length()) ? text.substring(idx) : "";
        }
    }

    /**
     * Collects the text between each open tag and the next close tag, searching on after each
     * close; an open tag without a close ends the scan.
     */
    private static List<String> getTokens(String text, String delimStart, String delimEnd) {
        List<String> list = new ArrayList<>();
        int curFirst = -1;
        while (text.indexOf(delimStart, curFirst + 1) != -1) {
            int first = text.indexOf(delimStart, curFirst + 1);
            curFirst = text.indexOf(delimEnd, first + 1);
            if (curFirst == -1) {
                break;
            }
            list.add(text.substring(first + delimStart.length(), curFirst));
        }
        return list;
    }

    /**
     * The terminal's bill binding overrides the section's bill printer, the same rule picks the
     * reserve printer, and both go into a chain named after the terminal, the section, or a fixed
     * fallback.
     */
    public static IPrinterDevice getBillPrinter(Terminal terminal, RestaurantSection restaurantSection) {
        TerminalsSettings settings = CafeSetup.getCafe().getTerminalsSettings();
        IPrinterDevice billPrinter = getPrinter(terminal, settings.getBillPrintersBindings(),
                getRestauranrSecttionBillPrinter(restaurantSection));
        IPrinterDevice reservePrinter = getPrinter(terminal, settings.getReservePrintersBindings(),
                getRestaurantSectionReservePrinter(restaurantSection));

        return PrinterChain.getInstance(getName(terminal, restaurantSection), billPrinter, reservePrinter);
    }

    /**
     * Same rule as getBillPrinter, but the fallback printer is the group default instead of the
     * section's bill printer.
     */
    public static IPrinterDevice getReportPrinter(Terminal terminal, RestaurantSection restaurantSection) {
        TerminalsSettings settings = CafeSetup.getCafe().getTerminalsSettings();
        IPrinterDevice billPrinter = getPrinter(terminal, settings.getBillPrintersBindings(),
                getGroupDefaultPrinter(terminal, restaurantSection));
        IPrinterDevice reservePrinter = getPrinter(terminal, settings.getReservePrintersBindings(),
                getRestaurantSectionReservePrinter(restaurantSection));
        return PrinterChain.getInstance(getName(terminal, restaurantSection), billPrinter, reservePrinter);
    }

    /**
     * No terminal binding applies to kitchen printers; the chain is named after the section alone.
     */
    private static IPrinterDevice getDishPrinter(RestaurantSection restaurantSection) {
        IPrinterDevice dishPrinter = getRestaurantSectionDishPrinter(restaurantSection);
        IPrinterDevice reservePrinter = getRestaurantSectionReservePrinter(restaurantSection);

        return PrinterChain.getInstance(getName(null, restaurantSection), dishPrinter, reservePrinter);
    }

    /**
     * Builds a one-printer chain without a reserve, its name suffixed with the localized
     * backup-printer text.
     */
    private static IPrinterDevice getSecondDishPrinter(RestaurantSection restaurantSection) {
        IPrinterDevice secondDishPrinter = getRestaurantSectionSecondDishPrinter(restaurantSection);
        if (secondDishPrinter == null) {
            secondDishPrinter = new NullPrinter();
        }
        return PrinterChain.getInstance(getName(null, restaurantSection)
                + LocalizationUtil.getMessage(RestoServerResources.BackupPrinter), secondDishPrinter);
    }

    /**
     * Wraps the chain so every ticket starts with the localized kitchen-call message; the width
     * and name queries pass straight through.
     */
    public static IPrinterDevice getDishPrinter(final RestaurantSection restaurantSection,
                                                final CookingPlaceType cookingPlaceType) {
        final IPrinterDevice pd = getDishPrinterByType(restaurantSection, cookingPlaceType);
        return new IPrinterDevice() {
            @Override
            public void print(String text, Callback<AgentOkResult> callback) {
                // The prefix is joined directly to the text, so it occupies the first printed
                // line.
                pd.print(LocalizationUtil.getMessage(RestoServerResources.KitchenCall) + text, callback);
            }

            @Override
            public String getFriendlyName() {
                return pd.getFriendlyName();
            }

            @Override
            public int getFont0Width() {
                return pd.getFont0Width();
            }

            @Override
            public int getFont1Width() {
                return pd.getFont1Width();
            }

            @Override
            public int getFont2Width() {
                return pd.getFont2Width();
            }
        };
    }

    public static IPrinterDevice getSecondDishPrinter(final RestaurantSection restaurantSection,
                                                      final CookingPlaceType cookingPlaceType) {
        final IPrinterDevice pd = getSecondDishPrinterByType(restaurantSection, cookingPlaceType);
        return new IPrinterDevice() {
            @Override
            public void print(String text, Callback<AgentOkResult> callback) {
                pd.print(LocalizationUtil.getMessage(RestoServerResources.KitchenCall) + text, callback);
            }

            @Override
            public String getFriendlyName() {
                return pd.getFriendlyName();
            }

            @Override
            public int getFont0Width() {
                return pd.getFont0Width();
            }

            @Override
            public int getFont1Width() {
                return pd.getFont1Width();
            }

            @Override
            public int getFont2Width() {
                return pd.getFont2Width();
            }
        };
    }


    /**
     * getCookingPlaceByType may return null; the helpers below then fall back to a NullPrinter and
     * the name "Printer Chain".
     */
    public static IPrinterDevice getDishPrinterByType(RestaurantSection restaurantSection, CookingPlaceType type) {
        if (restaurantSection == null) {
            throw RestoException.format("RestaurantSection should not be null");
        }

        RestaurantSection cookingPlace = restaurantSection.getCookingPlaceByType(type);
        return getDishPrinter(cookingPlace);
    }

    public static IPrinterDevice getSecondDishPrinterByType(RestaurantSection restaurantSection, CookingPlaceType type) {
        if (restaurantSection == null) {
            throw RestoException.format("RestaurantSection should not be null");
        }

        RestaurantSection cookingPlace = restaurantSection.getCookingPlaceByType(type);
        return getSecondDishPrinter(cookingPlace);
    }

    /**
     * Chain name: terminal name first, section name second, fixed text when both are null.
     */
    private static String getName(Terminal terminal, RestaurantSection restaurantSection) {
        if (terminal != null) {
            return terminal.getFriendlyName();
        } else if (restaurantSection != null) {
            return restaurantSection.getName();
        } else {
            return "Printer Chain";
        }
    }

    private static IPrinterDevice getRestauranrSecttionBillPrinter(RestaurantSection restaurantSection) {
        IPrinterDevice printer = restaurantSection != null ? restaurantSection.getBillPrinter() : new NullPrinter();
        return getValidPrinter(printer);
    }

    private static IPrinterDevice getRestaurantSectionDishPrinter(RestaurantSection restaurantSection) {
        IPrinterDevice printer = restaurantSection != null ? restaurantSection.getDishPrinter() : new NullPrinter();
        return getValidPrinter(printer);
    }

    private static IPrinterDevice getRestaurantSectionSecondDishPrinter(RestaurantSection restaurantSection) {
        IPrinterDevice printer = restaurantSection != null ? restaurantSection.getSecondDishPrinter() : new NullPrinter();
        return getValidPrinter(printer);
    }

    private static IPrinterDevice getRestaurantSectionReservePrinter(RestaurantSection restaurantSection) {
        IPrinterDevice printer = restaurantSection != null ? restaurantSection.getReservePrinter() : new NullPrinter();
        return getValidPrinter(printer);
    }

    /**
     * The section's group takes precedence; the terminal's actual group is used only when the
     * section or its group is null.
     */
    private static IPrinterDevice getGroupDefaultPrinter(Terminal terminal, RestaurantSection restaurantSection) {
        IPrinterDevice printer = null;
        if (restaurantSection != null && restaurantSection.getGroup() != null) {
            printer = restaurantSection.getGroup().getDefaultPrinter();
        } else if (terminal != null && terminal.getActualGroup() != null) {
            printer = terminal.getActualGroup().getDefaultPrinter();
        }

        return getValidPrinter(printer);
    }

    private static IPrinterDevice getValidPrinter(@Nullable IPrinterDevice printer) {
        return printer != null ? printer : new NullPrinter();
    }


    /**
     * The binding map is consulted only for a non-null terminal; otherwise, or when no binding
     * exists, the section printer is used, and a null result becomes a NullPrinter.
     */
    private static IPrinterDevice getPrinter(Terminal terminal, Map<Terminal, IPrinterDevice> binding, IPrinterDevice
            sectionPrinter) {
        IPrinterDevice printer = terminal != null ? binding.get(terminal) : null;
        return getValidPrinter(printer != null ? printer : sectionPrinter);
    }

    /**
     * Merges order items for kitchen printing; entries merge only when dish, price, deleted flag,
     * whole-number amounts and choices all match. Example: two lines of the same dish at amount 1
     * and price 100 yield one row with amount 2 and sum 200.
     */
    public static Collection<PrintItemInfo> getAggregatedItemsToPrint(Collection<OrderItem> items) {
        Collection<PrintItemInfo> result = Sets.newHashSet();

        if (items == null || items.isEmpty()) {
            return result;
        }

        for (OrderItem item : items) {
            PrintItemInfo info = getItem(result, item);
            updatePrintOrderItem(info, item);

            // getItem returns either a row already in the set or a new one, so only new rows are
            // added.
            if (!result.contains(info)) {
                result.add(info);
            }
        }


        return result;
    }

    /**
     * Cheque rows keep first-seen order in a list and merge entries regardless of choices, but
     * still require whole-number amounts.
     */
    public static Collection<PrintItemInfo> getAggregatedItemsForCheque(Collection<OrderEntry> entries) {
        Collection<PrintItemInfo> result = Lists.newArrayList();

        if (entries == null || entries.isEmpty()) {
            return result;
        }

        for (OrderEntry entry : entries) {
            PrintItemInfo info = getItemForCheque(result, entry);
            updatePrintItem(info, entry);

            if (!result.contains(info)) {
                result.add(info);
            }
        }


        return result;
    }


    private static PrintItemInfo getItemForCheque(Collection<PrintItemInfo> result, OrderEntry entry) {
        return getItem(result, entry, true, false);
    }

    /**
     * Adds the item's totals to its row, then each included choice's totals to the row's choice
     * entry with the same product.
     */
    private static void updatePrintOrderItem(PrintItemInfo printItem, OrderItem item) {
        updatePrintItem(printItem, item);
        for (ChoiceOrderItem choiceItem : item.getIncludedChoices()) {
            // Throws when the row has no choice entry for this product, so rows must be built by
            // getItem from the same item.
            PrintItemInfo choiceInfo = getByProductId(printItem.getChoices(), choiceItem.getDish().getId());
            updatePrintItem(choiceInfo, choiceItem);
        }
    }

    private static PrintItemInfo getByProductId(Collection<PrintItemInfo> items, Guid productId) {
        for (PrintItemInfo item : items) {
            if (item.getProduct().getId().equals(productId)) {
                return item;
            }
        }

        // Reached when the row has no choice entry for the product.
        throw RestoException.format("Cannot find product by id for printing: %s", productId);
    }

    /**
     * New rows start with amount ZERO and no sum, so the first call sets both to the entry's
     * values through DecimalUtils.guardNulls.
     */
    private static void updatePrintItem(PrintItemInfo printItem, OrderEntry entry) {
        printItem.setAmount(DecimalUtils.guardNulls(printItem.getAmount()).add(DecimalUtils.guardNulls(entry.getAmount())));
        printItem.setSum(DecimalUtils.guardNulls(printItem.getSum()).add(DecimalUtils.guardNulls(entry.getSum())));
    }

    /**
     * Choices match as a multiset: counts must agree, and each item choice consumes one equal
     * print choice from a copy so duplicates pair one to one.
     */
    private static boolean checkChoices(OrderItem item, PrintItemInfo itemInfo) {
        if (item.getChoices().size() != itemInfo.getChoices().size()) {
            return false;
        }

        if (item.getChoices().isEmpty()) {
            return true;
        }

        // Rows with choices merge only when the amounts equal the amount of the entry that created
        // the row.
        if (!DecimalUtils.areEqual(item.getAmount(), itemInfo.getInitialAmount())) {
            return false;
        }

        // A copy is used so removing matched choices leaves the row's own choice list untouched.
        Collection<PrintItemInfo> printChoices = Lists.newArrayList(itemInfo.getChoices());
        for (ChoiceOrderItem choice : item.getChoices()) {
            boolean exists = false;
            for (Iterator<PrintItemInfo> itr = printChoices.iterator(); itr.hasNext(); ) {
                PrintItemInfo printChoice = itr.next();
                if (checkEqual(printChoice, choice)) {
                    exists = true;
                    itr.remove();
                    break;
                }
            }

            if (!exists) {
                return false;
            }
        }

        return true;
    }


    private static PrintItemInfo getItem(Collection<PrintItemInfo> existingItems, OrderEntry entry) {
        return getItem(existingItems, entry, false, false);
    }

    /**
     * Returns an existing matching row or a new unsaved one; callers add it to their collection.
     * Initial amounts are not compared here; skipChoicesCheck and skipIntegerCheck relax the other
     * match rules.
     */
    private static PrintItemInfo getItem(Collection<PrintItemInfo> existingItems, OrderEntry entry, boolean
            skipChoicesCheck, boolean skipIntegerCheck) {
        // With no collection to search, a fresh empty row is returned.
        if (existingItems == null) {
            return new PrintItemInfo();
        }

        for (PrintItemInfo itemInfo : existingItems) {
            // An order item needs matching choices unless the check is skipped; any other entry
            // matches on checkEqual alone.
            if (checkEqual(itemInfo, entry, true, skipIntegerCheck)) {
                if (!skipChoicesCheck && entry instanceof OrderItem) {
                    if (checkChoices((OrderItem) entry, itemInfo)) {
                        return itemInfo;
                    }
                } else if (skipChoicesCheck) {
                    return itemInfo;
                } else if (!(entry instanceof OrderItem)) {
                    return itemInfo;
                }
            }
        }

        // A new row records the creating entry's amount as its initial amount, while the running
        // amount starts at ZERO for updatePrintItem to fill.
        PrintItemInfo result = new PrintItemInfo();
        result.setProductId(entry.getDish().getId());
        result.setPrice(entry.getPrice());
        result.setSection(1);
        result.setName(entry.getDish().getName());
        result.setInitialAmount(entry.getAmount());
        result.setAmount(BigDecimal.ZERO);

        // Choice rows are merged ignoring amounts, and their totals stay empty until
        // updatePrintOrderItem adds them.
        if (entry instanceof OrderItem) {
            OrderItem item = (OrderItem) entry;
            Collection<PrintItemInfo> choices = Lists.newArrayList();
            for (ChoiceOrderItem choice : item.getChoices()) {
                PrintItemInfo choiceInfo = getChoiceItem(choices, choice);
                if (!choices.contains(choiceInfo)) {
                    choices.add(choiceInfo);
                }
            }
            result.setChoices(choices);
        }

        return result;
    }

    private static PrintItemInfo getChoiceItem(Collection<PrintItemInfo> choices, ChoiceOrderItem choice) {
        return getItem(choices, choice, true, true);
    }

    private static boolean checkEqual(PrintItemInfo printItem, OrderEntry entry) {
        return checkEqual(printItem, entry, false, false);
    }

    /**
     * Rows always need the same dish id, price and deleted flag; the two flags switch off the
     * further checks below.
     */
    private static boolean checkEqual(PrintItemInfo printItem, OrderEntry entry, boolean
            skipInitialAmountCheck, boolean skipIntegerCheck) {
        if (!entry.getDish().getId().equals(printItem.getProduct().getId())
                || !DecimalUtils.areEqual(printItem.getPrice(), entry.getPrice())
                || printItem.isDeleted() != entry.isDeleted()) {
            return false;
        }

        // Both the incoming amount and the row's accumulated amount must pass
        // DecimalUtils.isAmountInteger.
        if (!skipIntegerCheck && (!DecimalUtils.isAmountInteger(entry.getAmount())
                || !DecimalUtils.isAmountInteger(printItem.getAmount()))) {
            return false;
        }

        // Applies only to choice entries: their amount must equal the row's initial amount.
        if (!skipInitialAmountCheck && entry instanceof ChoiceOrderItem
                && !DecimalUtils.areEqual(printItem.getInitialAmount(), entry.getAmount())) {
            return false;
        }

        return true;
    }
}
