/*
 * Builds a displayable error or warning that lists store transactions touching a negative balance.
 * newInstance is the entry point: it assembles the message with buildMessage, picks a localized
 * header from the two flags, and passes both to the protected constructor, which keeps a sorted
 * copy of the items. Callers read the sorted items and both flags back through the getters.
 */
package resto.back.store;

import com.google.common.base.Joiner;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.jetbrains.annotations.NotNull;

import resto.DisplayableException;
import resto.Err;
import resto.ErrorGroup;
import resto.localization.LocalizationUtil;
import resto.localization.generated.RestoServerErrors;

public class NegativeStoreBalanceException extends DisplayableException {
    /**
     * Caps how many items buildMessage lists: with 250 items only 100 appear in the text, while
     * getItems still returns all 250.
     */
    private static final int MAX_ITEMS_SHOW = 100;

    private final List<NegativeStoreBalanceItem> items;
    private final boolean hasIncomeOnNegativeBalance;
    private final boolean hasWriteoffToNegativeBalances;

    @SuppressWarnings("ConstantConditions")
    protected NegativeStoreBalanceException(
            boolean warning,
            boolean hasIncomeOnNegativeBalance,
            boolean hasWriteoffToNegativeBalances,
            @NotNull RestoServerErrors headerResId,
            @NotNull String header,
            @NotNull String message,
            @NotNull List<NegativeStoreBalanceItem> items) {
        super(Err.class, null,
                ErrorGroup.of(warning), null,
                headerResId, warning, header, message);

        this.hasIncomeOnNegativeBalance = hasIncomeOnNegativeBalance;
        this.hasWriteoffToNegativeBalances = hasWriteoffToNegativeBalances;
        // Copies before sorting so the caller's list is left untouched; the order comes from
        // NegativeStoreBalanceItem.compareTo.
        this.items = new ArrayList<>(items);
        Collections.sort(this.items);
    }

    public static NegativeStoreBalanceException newInstance(
            boolean warning,
            boolean hasIncomeOnNegativeBalance,
            boolean hasWriteoffToNegativeBalances,
            List<String> messages,
            List<NegativeStoreBalanceItem> items) {

        // The message is built from the items in the order the caller passed them, not from the
        // sorted copy, so the 100-item cap keeps the caller's first 100.
        final String messageWithItems =
                buildMessage(hasIncomeOnNegativeBalance, hasWriteoffToNegativeBalances,
                        Joiner.on("\n").join(messages), items);
        final RestoServerErrors headerResId;
        // Both flags give the combined caption and income alone gives the incoming one; write-off
        // alone, or neither flag, falls through to the outgoing caption.
        if (hasIncomeOnNegativeBalance && hasWriteoffToNegativeBalances) {
            headerResId = RestoServerErrors.NegativeStoreBalance_incoming_outgoing_on_negative_balance_caption;
        } else {
            headerResId = hasIncomeOnNegativeBalance
                    ? RestoServerErrors.NegativeStoreBalance_incoming_on_negative_balance_caption
                    : RestoServerErrors.NegativeStoreBalance_outcoming_on_negative_balance_caption;
        }
        return new NegativeStoreBalanceException(
                warning,
                hasIncomeOnNegativeBalance,
                hasWriteoffToNegativeBalances,
                headerResId,
                LocalizationUtil.getMessage(headerResId),
                messageWithItems,
                items);
    }

    private static String buildMessage(
            boolean hasIncomeOnNegativeBalance,
            boolean hasWriteoffToNegativeBalances,
            String message,
            List<NegativeStoreBalanceItem> items) {

        final StringBuilder builder = new StringBuilder(message);
        // Adds the separating newline only when the joined messages are non-empty; an empty
        // messages list joins to an empty string.
        if (builder.length() > 0) {
            builder.append("\n");
        }
        builder.append(LocalizationUtil.getMessage(RestoServerErrors.NegativeStoreBalance_operation_create));
        builder.append(" ");

        // With both flags the phrase reads incoming, the localized "and", then outgoing; with
        // neither flag nothing is added between the operation text and the colon.
        if (hasIncomeOnNegativeBalance) {
            builder.append(LocalizationUtil.getMessage(RestoServerErrors.NegativeStoreBalance_incoming_on_negative_balance));
            if (hasWriteoffToNegativeBalances) {
                builder.append(" ").append(LocalizationUtil.getMessage(RestoServerErrors.NegativeStoreBalance_and)).append(" ");
            }
        }
        if (hasWriteoffToNegativeBalances) {
            builder.append(LocalizationUtil.getMessage(RestoServerErrors.NegativeStoreBalance_outcoming_on_negative_balance));
        }
        builder.append(":\n");

        for (NegativeStoreBalanceItem item : items.subList(0, Math.min(MAX_ITEMS_SHOW, items.size()))) {
            builder.append(item.toDisplayableString());
            builder.append("\n");
        }
        return builder.toString();
    }

    public List<NegativeStoreBalanceItem> getItems() {
        return Collections.unmodifiableList(items);
    }

    public boolean hasIncomeOnNegativeBalance() {
        return hasIncomeOnNegativeBalance;
    }

    public boolean hasWriteoffToNegativeBalances() {
        return hasWriteoffToNegativeBalances;
    }
}
