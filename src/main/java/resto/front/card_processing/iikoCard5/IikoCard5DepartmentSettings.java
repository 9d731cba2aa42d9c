/*
 * Mutable per-department settings holding an optional POS server address, a login, a password and
 * a collection of marketing campaigns, each marked updatable. Both constructors start the
 * campaigns as a new empty ArrayList. The no-argument constructor also sets login and password to
 * empty strings, so the not-null getters hold on new objects while the address may stay null.
 */
package resto.front.card_processing.iikoCard5;

import com.google.common.collect.Lists;

import java.util.Collection;

import org.hibernate.annotations.AccessType;
import org.hibernate.validator.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.db.ConstructorWithoutArgs;
import resto.db.DataClassEntityField;
import resto.db.DefaultNull;
import resto.db.Updatable;

@AccessType("field")
@DataClassEntityField
public class IikoCard5DepartmentSettings {

    /**
     * Null by default, and stays null unless the constructor or setter supplies a value.
     */
    @Updatable
    @DefaultNull
    @Nullable
    private String posServerAddress;

    @Updatable
    @NotNull
    @org.jetbrains.annotations.NotNull
    private String login;

    @Updatable
    @NotNull
    @org.jetbrains.annotations.NotNull
    private String password;

    @Updatable
    @NotNull
    @org.jetbrains.annotations.NotNull
    private Collection<IikoCard5MarketingCampaign> marketingCampaigns;

    /**
     * Leaves posServerAddress null and sets login and password to empty strings so their not-null
     * contracts hold from creation.
     */
    @ConstructorWithoutArgs(publicInSharp = true)
    protected IikoCard5DepartmentSettings() {
        this.login = "";
        this.password = "";
        this.marketingCampaigns = Lists.newArrayList();
    }

    /**
     * Campaigns start empty. Add to the collection returned by getMarketingCampaigns, or replace
     * it with setMarketingCampaigns.
     */
    public IikoCard5DepartmentSettings(@Nullable String posServerAddress, @org.jetbrains.annotations.NotNull String login, @org.jetbrains.annotations.NotNull String password) {
        this.marketingCampaigns = Lists.newArrayList();
        this.posServerAddress = posServerAddress;
        this.login = login;
        this.password = password;
    }

    /**
     * Prints the address and login but shows asterisks in place of the password, so the password
     * value never appears in the output.
     */
    @Override
    public String toString() {
        return "IikoCard5DepartmentSettings{" +
                "posServerAddress='" + posServerAddress + '\'' +
                ", login=" + login +
                ", password='***'" +
                '}';
    }

    @Nullable
    public String getPosServerAddress() {
        return posServerAddress;
    }

    public void setPosServerAddress(@Nullable String posServerAddress) {
        this.posServerAddress = posServerAddress;
    }

    @org.jetbrains.annotations.NotNull
    public String getLogin() {
        return login;
    }

    public void setLogin(@org.jetbrains.annotations.NotNull String login) {
        this.login = login;
    }

    @org.jetbrains.annotations.NotNull
    public String getPassword() {
        return password;
    }

    public void setPassword(@org.jetbrains.annotations.NotNull String password) {
        this.password = password;
    }

    @org.jetbrains.annotations.NotNull
    public Collection<IikoCard5MarketingCampaign> getMarketingCampaigns() {
        // Returns the stored collection itself, so changes made by the caller change these
        // settings.
        return marketingCampaigns;
    }

    /**
     * Keeps the passed collection by reference, so later changes to it by the caller show up here.
     */
    public void setMarketingCampaigns(@org.jetbrains.annotations.NotNull Collection<IikoCard5MarketingCampaign> marketingCampaigns) {
        this.marketingCampaigns = marketingCampaigns;
    }
}
