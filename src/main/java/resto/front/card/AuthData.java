/*
 * Holds the outcome of authentication: a required user and the optional card used. It is
 * embeddable as a persisted field, with the user stored by reference. getInfoText and toString
 * give a display label. createSystem builds an instance for the cafe's system user with no card.
 */
package resto.front.card;

import javax.persistence.Embeddable;

import org.hibernate.annotations.AccessType;
import org.hibernate.annotations.Type;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.db.ConstructorWithoutArgs;
import resto.db.DataClassEntityField;
import resto.front.CafeSetup;
import resto.front.User;

@SuppressWarnings("NullableProblems")
@DataClassEntityField
@Embeddable
@AccessType("field")
public class AuthData {

    @Type(type = "resto.db.hibernate.type.ReferenceEntityType")
    @NotNull
    private User user;

    @Nullable
    private Card card;

    @SuppressWarnings("UnusedDeclaration")
    @ConstructorWithoutArgs
    protected AuthData() {
        user = null;
    }

    public AuthData(@NotNull User user, @Nullable Card card) {
        this.user = user;
        this.card = card;
    }

    @NotNull
    public User getUser() {
        return user;
    }

    @Nullable
    public Card getCard() {
        return card;
    }

    public String getInfoText() {
        // With a card, the label comes from Card.getInfoText (owner name plus the last slip
        // characters); without one, the name gets a fixed suffix.
        if (card != null)
            return card.getInfoText(user.getName());
        else
            return user.getName() + " (no card)";//NON-NLS
    }

    public String getOwnerName() {
        return getUser().getName();
    }

    @Override
    public String toString() {
        return getInfoText();
    }

    public static AuthData createSystem() {
        return new AuthData(CafeSetup.getCafe().getSystemUser(), null);
    }

}
