/*
 * A marketing campaign value with an id and a name, both read-only here. equals is not overridden,
 * so two instances with the same id are still different objects when compared.
 */
package resto.front.card_processing.iikoCard5;

import org.jetbrains.annotations.NotNull;

import resto.db.ConstructorWithoutArgs;
import resto.db.DataClassEntityField;
import resto.db.Guid;

/**
 * Маркетинговая акция системы лояльности, доступная подразделению.
 */
@DataClassEntityField
public class IikoCard5MarketingCampaign {

    @NotNull
    private Guid id;

    private String name;

    @ConstructorWithoutArgs(publicInSharp = true)
    protected IikoCard5MarketingCampaign() {
    }

    @NotNull
    public Guid getId() {
        return id;
    }

    public String getName() {
        return name;
    }
}
