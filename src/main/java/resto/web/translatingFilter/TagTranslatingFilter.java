/*
 * Scans output one byte at a time for tags of the form @{resid:code} and replaces each with the
 * message looked up for code. Bytes that could still begin or continue a tag are held in
 * stringBuffer while EMPTY is returned. Once the buffer stops matching, or the tag completes, the
 * held text is released as one array. tagName and codeName collect the parts as they arrive; all
 * three builders are instance state, so one filter must see a single stream's bytes in order.
 */
package resto.web.translatingFilter;

import java.nio.charset.Charset;
import java.util.regex.Pattern;

import org.springframework.context.NoSuchMessageException;

import resto.core.RestoServiceLocator;
import resto.localization.MessageSourceAdapter;
import resto.utils.io.ByteByByteFilter;

public class TagTranslatingFilter extends ByteByByteFilter {
    private static final String CODE_ITSELF_PATTERN = "[a-zA-Z_0-9]+";
    private static final String TAG_ITSELF_PATTERN = "r?e?s?i?d?";
    private static final Pattern START_PATTERN = Pattern.compile("^@\\{?$");
    private static final Pattern TAG_NAME_PATTERN = Pattern.compile("^@\\{" + TAG_ITSELF_PATTERN + "$");
    private static final Pattern TAG_NAME_CLOSED_PATTERN = Pattern.compile("^@\\{" + TAG_ITSELF_PATTERN + ":$");
    private static final Pattern CODE_NAME_PATTERN = Pattern.compile("^@\\{" + TAG_ITSELF_PATTERN + ":" + CODE_ITSELF_PATTERN + "$");
    private static final Pattern ENDING_PATTERN = Pattern.compile("^@\\{" + TAG_ITSELF_PATTERN + ":" + CODE_ITSELF_PATTERN + "\\}$");
    private final StringBuilder stringBuffer = new StringBuilder();
    private static final String TRANSLATABLE_TAG_NAME = "resid";
    private final StringBuilder tagName = new StringBuilder();
    private final StringBuilder codeName = new StringBuilder();

    @Override
    protected byte[] filterByte(final byte b) {
        // Masking makes the byte unsigned, so each of the 256 byte values maps to one char, and
        // flushBuffer's ISO-8859-1 encoding restores it exactly.
        final char c = (char) (b & 0xFF);
        // Outside a candidate tag, every byte except '@' passes straight through.
        if (c != '@' && stringBuffer.length() == 0) {
            return clearAndReset(b);
        }

        stringBuffer.append(c);

        // Worked trace: '@' and '@{' are START, '@{r' through '@{resid' are TAG_NAME, '@{resid:'
        // is TAG_NAME_CLOSED, '@{resid:ab' is CODE_NAME and '@{resid:ab}' is ENDING.
        final TagStage tagStage = detectTagStage();
        switch (tagStage) {
            case TAG_NAME_CLOSED:
                if (!tagName.toString().toLowerCase().equals(TRANSLATABLE_TAG_NAME)) { //closed tag name is not "resid" - it is not a @resid tag
                    return clearAndReset(b);
                } else { //@resid tag is closed
                    return EMPTY;
                }
            case START:
                return EMPTY;
            case TAG_NAME:
                tagName.append(c);
                return EMPTY;
            case CODE_NAME:
                codeName.append(c);
                return EMPTY;
            case ENDING:
                final MessageSourceAdapter messageAdapter = RestoServiceLocator.get(MessageSourceAdapter.class);
                String translation;
                try {
                    // codeName excludes the closing brace, so '@{resid:ab}' looks up 'ab'; a
                    // missing code yields the exception's message as the replacement text.
                    translation = messageAdapter.getMessage(codeName.toString());
                } catch (NoSuchMessageException e) {
                    translation = e.getMessage();
                }
                stringBuffer.replace(0, stringBuffer.length(),
                        new String(translation.getBytes(Charset.forName("UTF-8")), Charset.forName("ISO-8859-1")));
                return clearAndReset(b); //replace the whole tag with its translation and flush it

            // A failed match such as '@@' or '@{resid:}' is flushed as written, including the byte
            // that broke it, which is not rechecked as a new tag start.
            case UNKNOWN:
            default:
                return clearAndReset(b);
        }
    }

    /**
     * Resets the tag parts and returns the pending buffer, which already holds b or the
     * translation in its place, or else b alone in the shared oneByte array.
     */
    private byte[] clearAndReset(byte b) {
        clearBuffer(tagName);
        clearBuffer(codeName);
        if (stringBuffer.length() > 0) {
            return flushBuffer();
        }
        oneByte[0] = b;
        return oneByte;
    }

    private byte[] flushBuffer() {
        // Each char holds one byte; translations are stored as their UTF-8 bytes, so multi-byte
        // translations expand the output relative to the input.
        byte[] result = stringBuffer.toString().getBytes(Charset.forName("ISO-8859-1"));
        clearBuffer(stringBuffer);
        return result;
    }

    private static void clearBuffer(final StringBuilder stringBuffer) {
        stringBuffer.delete(0, stringBuffer.length());
    }

    /**
     * START is tested before TAG_NAME because '@{' also matches TAG_NAME's pattern with an empty
     * name; the tag-name pattern accepts only in-order subsequences of 'resid', so '@{res:' closes
     * and is then flushed.
     */
    private TagStage detectTagStage() {
        if (START_PATTERN.matcher(stringBuffer).matches()) {
            return TagStage.START;
        }
        if (TAG_NAME_PATTERN.matcher(stringBuffer).matches()) {
            return TagStage.TAG_NAME;
        }
        if (TAG_NAME_CLOSED_PATTERN.matcher(stringBuffer).matches()) {
            return TagStage.TAG_NAME_CLOSED;
        }
        if (CODE_NAME_PATTERN.matcher(stringBuffer).matches()) {
            return TagStage.CODE_NAME;
        }
        if (ENDING_PATTERN.matcher(stringBuffer).matches()) {
            return TagStage.ENDING;
        }

        return TagStage.UNKNOWN;
    }

    enum TagStage {
        START, TAG_NAME, TAG_NAME_CLOSED, CODE_NAME, ENDING, UNKNOWN
    }
}
