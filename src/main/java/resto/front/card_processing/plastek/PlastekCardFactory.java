/*
 * Builds a Plastek card from magnetic track data when track 2 alone is present and matches
 * number=pin=type. Any other input yields null.
 */
package resto.front.card_processing.plastek;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import resto.front.card_processing.BaseCard;
import resto.front.card_processing.CardFactory;
import resto.front.card_processing.MagnetTrackData;

public class PlastekCardFactory implements CardFactory {

    /**
     * Twelve digits, six digits and one or two digits joined by '='; the anchors make the lazy
     * counts fixed, so "123456789012=654321=7" matches and a 13-digit number does not.
     */
    private static final Pattern PATTERN = Pattern.compile("^(\\d{12}?)=(\\d{6}?)=(\\d{1,2}?)$");

    @Override
    public BaseCard parse(MagnetTrackData trackData) {
        // Карта Plastek записана только на второй дорожке в виде "номер=пин=тип".
        if (trackData.getTrack2() != null && trackData.getTrack1() == null && trackData.getTrack3() == null) {
            final Matcher matcher = PATTERN.matcher(trackData.getTrack2());
            if (matcher.matches()) {
                // One or two digits cannot overflow an int, so parsing the type always succeeds
                // once the pattern matches.
                return new PlastekCard(matcher.group(1), matcher.group(2), Integer.parseInt(matcher.group(3)));
            }
        }
        return null;
    }
}
