/*
 * Sends text to a list of printer devices in order and moves to the next usable device when one
 * reports a print failure. The first device gives the chain its name and font widths. print wraps
 * the caller's callback in a PrinterChainCallback. On failure that callback advances the shared
 * iterator and calls print again, so a run of failures walks the list until one device completes
 * or none remain. The iterator and current printer persist across print calls, so a later job
 * starts on whichever device was last chosen.
 */
package resto.front.print;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.RestoException;
import resto.caller.TerminalSessionImpl;
import resto.devices.IPrinterDevice;
import resto.devices.NullPrinter;
import resto.devices.agent.AgentErrorResult;
import resto.devices.agent.AgentOkResult;
import resto.devices.agent.Callback;
import resto.front.User;
import resto.localization.LocalizationUtil;
import resto.localization.generated.RestoServerResources;
import resto.utils.Exceptions;
import resto.utils.collect.IdentityHashSet;
import resto.utils.log4j.RestoLogger;

/**
 * Цепочка принтеров: при ошибке печати текст отправляется на следующий принтер.
 */
public class PrinterChain implements IPrinterDevice {

    public static final RestoLogger LOG = RestoLogger.getLogger(PrinterChain.class);

    /**
     * Non-null devices in the order given; index 0 is the main printer, and only it is consulted
     * for names and font widths.
     */
    private final List<IPrinterDevice> printers;

    /**
     * Created on the first print and then shared by every retry, so failover resumes from wherever
     * the last failure left it.
     */
    private Iterator<IPrinterDevice> printerIterator;
    private IPrinterDevice currentPrinter;
    /**
     * Checked and set only in completed, so that branch sets it at most once per chain.
     */
    private boolean isMessageSent;

    /**
     * Builds the banner put above text that has moved to a backup: the localized Destination
     * message, the name, an <f2> tag and newline, then a dashed separator line and newline.
     */
    public static String getRedirectHeaderText(String friendlyName) {
        StringBuilder sb = new StringBuilder()
                .append(LocalizationUtil.getMessage(RestoServerResources.Destination))
                .append(friendlyName).append("<f2>\n").append("------------------------------------------").append("\n");
        return sb.toString();

    }

    @Nullable
    public static IPrinterDevice getMainPrinter(@Nullable  IPrinterDevice printer) {
        IdentityHashSet<IPrinterDevice> circularReferenceDetectSet = new IdentityHashSet<>();
        while (printer instanceof PrinterChain) {
            boolean added = circularReferenceDetectSet.add(printer);
            if (!added) {
                throw RestoException.format("Circular reference detected: %s", printer);
            }
            PrinterChain chain = (PrinterChain) printer;
            printer = getMainPrinter(chain.getMainPrinter());
        }
        return printer;
    }

    /**
     * Null entries in printers are dropped by the constructor.
     */
    public static PrinterChain getInstance(String friendlyName, IPrinterDevice ... printers) {
        String defaultRedirectHeaderText = PrinterChain.getRedirectHeaderText(friendlyName);
        return new PrinterChain(defaultRedirectHeaderText, printers);
    }

    /**
     * The trailing null is filtered out, so the chain holds only mainPrinter, and a failure goes
     * straight to the caller's callback once the iterator is empty.
     */
    public static PrinterChain getInstance(IPrinterDevice mainPrinter) {
        return new PrinterChain("", mainPrinter, null);
    }

    /**
     * Throws on a zero-length array, but null entries are skipped rather than rejected.
     * redirectHeaderText is not stored; print rebuilds the header from the main printer's name.
     */
    private PrinterChain(@NotNull String redirectHeaderText, @NotNull IPrinterDevice ... printers) {
        this.printers = new ArrayList<IPrinterDevice>();
        printerIterator = null;
        isMessageSent = false;

        if (printers.length == 0) {
            throw Exceptions.illegalArgument("Argument 'mainPrinter' is empty");
        }
        for (IPrinterDevice printer : printers) {
            if (printer != null) {
                this.printers.add(printer);
            };
        }
    }

    @Override
    public void print(String text, final Callback<AgentOkResult> callback) {
        // The first call starts at the main printer. Later calls keep currentPrinter, and when it
        // equals the second device the redirect header naming the main printer is prepended,
        // giving Destination plus the main name, the separator, then the text.
        if (printerIterator == null) {
            printerIterator = printers.iterator();
            currentPrinter = printerIterator.next();
        } else if (printers.size() > 1 && currentPrinter.equals(printers.get(1))) {
            // Печать перешла на резервный принтер: добавляем заголовок с именем основного.
            text = getRedirectHeaderText(getMainPrinter().getFriendlyName()) + text;
        }

        logText(text);
        // The wrapper keeps the possibly header-prefixed text, so a further failover to a third
        // device resends it with the header already present and does not add it twice.
        Callback<AgentOkResult> printerChainCallback = new PrinterChainCallback(callback, this, text);
        currentPrinter.print(text, printerChainCallback);

    }

    private void logText(String text) {
        if (LOG.isDebugEnabled()) {
            LOG.debug("Printing  to " + currentPrinter.getFriendlyName() + "\n" + text);
        }
    }

    @Override
    public String getFriendlyName() {
        return getMainPrinter().getFriendlyName();
    }

    /**
     * Returns the first entry directly, unlike the static getMainPrinter, which unwraps nested
     * chains.
     */
    public IPrinterDevice getMainPrinter() {
        return printers.get(0);
    }

    @Override
    public int getFont0Width() {
        return getMainPrinter().getFont0Width();
    }

    @Override
    public int getFont1Width() {
        return getMainPrinter().getFont1Width();
    }

    @Override
    public int getFont2Width() {
        return getMainPrinter().getFont2Width();
    }

    /**
     * Callback for one attempt: it passes success to the wrapped callback and turns failure into a
     * retry on the chain's next device.
     */
    public class PrinterChainCallback implements Callback<AgentOkResult> {
        private final Callback<AgentOkResult> callback;
        private final PrinterChain            chain;
        private final String                  text;

        public PrinterChainCallback(Callback<AgentOkResult> callback, PrinterChain printerChain, String text) {
            this.callback = callback;
            chain = printerChain;
            this.text = text;
        }

        @Override
        public void completed(AgentOkResult result) {
            // The caller is notified before the backup-printer check below runs.
            callback.completed(result);
            if (chain.printers.size() > 1 && chain.currentPrinter != null && !chain.printers.get(0).equals(chain.currentPrinter) && !chain.isMessageSent) {
                User user = TerminalSessionImpl.getUserSafe();
                if (user != null) {
                    chain.isMessageSent = true;
                }
            }
        }

        /**
         * Advances the shared iterator past null and NullPrinter entries. On retry this object
         * becomes the wrapped callback of the next attempt. When devices run out, the failure
         * passes back through each earlier wrapper, each of which finds the iterator exhausted,
         * until it reaches the original callback.
         */
        @Override
        public void failed(AgentErrorResult result) {
            IPrinterDevice printer = null;
            while (chain.printerIterator.hasNext()) {
                printer = chain.printerIterator.next();
                if (printer != null && !(printer instanceof NullPrinter)) {
                    break;
                }
                printer = null;
            }
            if (printer == null) {
                LOG.debug("No printers left. Failing print.");
                // все принтеры кончились, отдаём err наверх по стеку
                if (callback != null) {
                    callback.failed(result);
                }
            } else {
                // Must be set before print, because print sends to currentPrinter and checks it
                // when deciding whether to add the header.
                chain.currentPrinter = printer;
                chain.print(text, this);
            }

        }
    }
}
