package resto.devices;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import resto.devices.agent.AgentOkResult;
import resto.devices.agent.Callback;

/**
 * In-memory printer that keeps only the last printed text. Each print overwrites it and completes
 * the callback at once.
 */
public class StringPrinterDevice implements IPrinterDevice {

    @Override
    public void print(String text, Callback<AgentOkResult> callback) {
        this.text = text;
        callback.completed(new AgentOkResult());
    }

    public String getText() {
        return text;
    }

    /**
     * Removes tags made of word characters, so "<b>Sum" becomes "Sum". Before the first print,
     * text is null and matcher throws NullPointerException.
     */
    public String getCleanText() {
        Matcher m = CLEAR_TAGS.matcher(text);
        return m.replaceAll("");
    }

    @Override
    public String getFriendlyName() {
        return "StringPrinterDevice";
    }

    @Override
    public int getFont0Width() {
        return FONT_WIDTH;
    }

    @Override
    public int getFont1Width() {
        return FONT_WIDTH;
    }

    @Override
    public int getFont2Width() {
        return FONT_WIDTH;
    }

    private String text;

    /**
     * Used for all three fonts.
     */
    private static final int FONT_WIDTH = 42;

    private static final Pattern CLEAR_TAGS = Pattern.compile("<\\w+>");

}
