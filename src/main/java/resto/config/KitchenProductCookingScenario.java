/*
 * Holds one status-settings object per kitchen cooking stage, from queued through four cooking
 * steps to completed and served, as a persisted data-class field. Values are set only through the
 * eight-argument constructor; the no-argument constructor leaves every field null. Only the fourth
 * cooking stage and the completed stage have getters.
 */
package resto.config;

import org.hibernate.validator.NotNull;

import resto.db.ConstructorWithoutArgs;
import resto.db.DataClassEntityField;
import resto.db.Updatable;

@DataClassEntityField
public class KitchenProductCookingScenario {

    /**
     * The eight fields line up one-to-one with the eight KitchenProductCookingStatus constants, in
     * the same order.
     */
    @NotNull
    @Updatable
    private KitchenProductCookingStatusSettings queuedSettings;

    @NotNull
    @Updatable
    private KitchenProductCookingStatusSettings readyForCookingSettings;

    @NotNull
    @Updatable
    private KitchenProductCookingStatusSettings cooking1Settings;

    @NotNull
    @Updatable
    private KitchenProductCookingStatusSettings cooking2Settings;

    @NotNull
    @Updatable
    private KitchenProductCookingStatusSettings cooking3Settings;

    @NotNull
    @Updatable
    private KitchenProductCookingStatusSettings cooking4Settings;

    @NotNull
    @Updatable
    private KitchenProductCookingStatusSettings completedSettings;

    @NotNull
    @Updatable
    private KitchenProductCookingStatusSettings servedSettings;


    @SuppressWarnings("UnusedDeclaration")
    @ConstructorWithoutArgs(publicInSharp = true)
    protected KitchenProductCookingScenario() {

    }

    /**
     * Arguments are stored as given, with no null check here, so the not-null rules on the fields
     * are not enforced by this constructor.
     */
    public KitchenProductCookingScenario(
            KitchenProductCookingStatusSettings queuedSettings,
            KitchenProductCookingStatusSettings readyForCookingSettings,
            KitchenProductCookingStatusSettings cooking1Settings,
            KitchenProductCookingStatusSettings cooking2Settings,
            KitchenProductCookingStatusSettings cooking3Settings,
            KitchenProductCookingStatusSettings cooking4Settings,
            KitchenProductCookingStatusSettings completedSettings,
            KitchenProductCookingStatusSettings servedSettings) {
        this.queuedSettings = queuedSettings;
        this.readyForCookingSettings = readyForCookingSettings;
        this.cooking1Settings = cooking1Settings;
        this.cooking2Settings = cooking2Settings;
        this.cooking3Settings = cooking3Settings;
        this.cooking4Settings = cooking4Settings;
        this.completedSettings = completedSettings;
        this.servedSettings = servedSettings;
    }

    /**
     * Declared not-null, but returns null on an object built with the no-argument constructor.
     */
    @org.jetbrains.annotations.NotNull
    public KitchenProductCookingStatusSettings getCooking4Settings() {
        return cooking4Settings;
    }

    @org.jetbrains.annotations.NotNull
    public KitchenProductCookingStatusSettings getCompletedSettings() {
        return completedSettings;
    }
}
