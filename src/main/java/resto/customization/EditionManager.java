/*
 * Keeps the known editions in a map keyed by id, plus the one chosen as current. The static block
 * registers the default, demo and chain editions when the class loads. setEdition must be called
 * with one of those ids before current, getEdition or isCurrentEditionChain, because all three
 * throw until an edition is chosen.
 */
package resto.customization;

import java.util.HashMap;
import java.util.Map;

import resto.RestoException;
import resto.replication.ServerInstance;
import resto.utils.Exceptions;

public class EditionManager implements EditionInfoProvider {

    public static final EditionManager INSTANCE = new EditionManager();

    private Map<String, Edition> editions = new HashMap<>();

    private Edition currentEdition;

    static {
        // This runs after INSTANCE is assigned, because static initialisers run in source order;
        // adding an edition whose id is already registered would replace the earlier entry.
        INSTANCE.addLayout(new DefaultEdition());
        INSTANCE.addLayout(new DemoEdition());
        INSTANCE.addLayout(new ChainEdition());
    }

    private void addLayout(Edition layout) {
        editions.put(layout.getId(), layout);
    }

    public void setEdition(String editionName) {
        Edition layout = editions.get(editionName);
        if (layout == null) {
            // When the name is unknown, the previously selected edition stays current.
            throw RestoException.format("Unknown product edition: %s", editionName);
        }
        currentEdition = layout;
    }

    public Edition current() {
        if (currentEdition == null) {
            throw Exceptions.illegalState("Current edition is not set");
        }
        return currentEdition;
    }

    public static EditionManager getInstance() {
        return INSTANCE;
    }

    public String getEdition() {
        return current().getId();
    }

    public boolean isCurrentEditionChain() {
        return current().isChain();
    }

    /**
     * The answer comes from the current server instance, not from the selected edition.
     */
    public boolean isReplicatingRms() {
        return ServerInstance.getCurrent().isReplicatingRMS();
    }
}
