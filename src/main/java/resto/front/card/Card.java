/*
 * Wraps a card slip string as an immutable embedded value that is compared only by slip. It has
 * helpers to check a hash against the slip and to show a short masked form.
 */
package resto.front.card;

import java.util.Objects;

import javax.persistence.Column;
import javax.persistence.Embeddable;

import org.hibernate.annotations.AccessType;

import resto.db.ConstructorWithoutArgs;
import resto.db.DataClassEntityField;
import resto.permissions.CardAuthUtils;
import resto.permissions.RestoSecurityException;
import resto.utils.HashUtils;

@Embeddable
@AccessType("field")
@DataClassEntityField
public class Card {

    @Column(length = 64)
    private final String slip;

    @ConstructorWithoutArgs(publicInSharp = true)
    protected Card() {
        slip = "";//NON-NLS
    }

    public Card(String slip) {
        this.slip = slip;
    }

    /**
     * Returns this so the check can be chained; a failed check surfaces as a
     * RestoSecurityException from CardAuthUtils.
     */
    public Card validateSlipHash(String hash) throws RestoSecurityException {
        CardAuthUtils.validate(slip, hash);
        return this;
    }

    public String getInfoText(String ownerName) {
        String slipText = getSlipText();
        return ownerName + "(Crd**" + slipText + ")";//NON-NLS
    }

    @SuppressWarnings("WeakerAccess")
    public String getSlipText() {
        String slipText = slip;
        if (slipText.endsWith("?")) {
            slipText = slipText.substring(0, slipText.length() - 1);
        }
        if (slipText.length() > 3)
            slipText = slipText.substring(slipText.length() - 3);
        return slipText;
    }

    public String getSlip() {
        return slip;
    }

    public String getSlipHash() {
        // Computes a hash of the raw slip through HashUtils, so equal slips give equal hashes.
        return HashUtils.sha1Hash(slip);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        Card card = (Card) o;
        return Objects.equals(slip, card.slip);
    }

    @Override
    public int hashCode() {
        return Objects.hash(slip);
    }

    @Override
    public String toString() {
        return slip;
    }

}
