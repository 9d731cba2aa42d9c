/*
 * Describes which house numbers on a street a delivery rule covers and answers whether a given
 * house string falls inside it. For the explicit-list type, `includes` compares the house string
 * exactly against the stored list. For the other types it reads the leading digits of the house.
 * It then applies the inclusive start/max bounds, unless the range is unlimited, and finally the
 * even/odd test.
 */
package resto.front.delivery.geocode;

import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import resto.db.DataClassEntityField;

@DataClassEntityField
public class HousesRange {
    /**
     * Captures only the leading run of digits, so "12а" yields 12 and a house starting with a
     * letter yields no match.
     */
    private static Pattern houseNumberPattern = Pattern.compile("^\\d+");

    private HousesRangeType type;
    private List<String> specificNumbers;
    private int startingNumber;
    private int maxNumber;
    private boolean isUnlimitedRange;

    @SuppressWarnings("UnusedDeclaration")
    protected HousesRange() {
    }

    public HousesRange(HousesRangeType type) {
        this.type = type;
    }

    public HousesRangeType getType() {
        return type;
    }

    public void setType(HousesRangeType type) {
        this.type = type;
    }

    public List<String> getSpecificNumbers() {
        return specificNumbers;
    }

    public void setSpecificNumbers(List<String> specificNumbers) {
        this.specificNumbers = specificNumbers;
    }

    public int getStartingNumber() {
        return startingNumber;
    }

    public void setStartingNumber(int startingNumber) {
        this.startingNumber = startingNumber;
    }

    public int getMaxNumber() {
        return maxNumber;
    }

    public void setMaxNumber(int maxNumber) {
        this.maxNumber = maxNumber;
    }

    public boolean isUnlimitedRange() {
        return isUnlimitedRange;
    }

    public void setUnlimitedRange(boolean unlimitedRange) {
        isUnlimitedRange = unlimitedRange;
    }

    public boolean includes(String house) {
        // Exact, case-sensitive string comparison, so "12А" does not match a stored "12а";
        // `specificNumbers` must be set for this type.
        if (type == HousesRangeType.SPECIFIC_NUMBERS) {
            for(String specificNumber : specificNumbers)
                if (specificNumber.equals(house))
                    return true;
            return false;
        }

        // For ALL with an unlimited range, any string is accepted, even one without digits.
        if (type == HousesRangeType.ALL && isUnlimitedRange()) {
            return true;
        }

        Matcher matcher = houseNumberPattern.matcher(house);
        if (!matcher.find())
            return false;
        // A digit run too long for an int makes `parseInt` throw `NumberFormatException`.
        int houseNum = Integer.parseInt(matcher.group());
        // Both bounds are inclusive: with start 2 and max 10, "10" passes and "11" is rejected.
        if (!isUnlimitedRange && (houseNum < startingNumber || houseNum > maxNumber)) {
            return false;
        }
        // With EVEN, "14б" parses to 14 and is accepted; ALL with limited bounds falls through to
        // true.
        if (type == HousesRangeType.EVEN)
            return houseNum % 2 == 0;
        if (type == HousesRangeType.ODD)
            return houseNum % 2 == 1;
        return true;
    }
}
