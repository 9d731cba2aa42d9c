/*
 * Identifies a server edition and checks whether an edition name, given either as the constant's
 * name or as its legacy alias, refers to this edition.
 */
package resto.web;

import java.util.HashMap;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public enum ServerEditions {
    RMS("IIKO_RMS"), CHAIN("IIKO_CHAIN");

    private static Map<String, ServerEditions> aliasMap = new HashMap<String, ServerEditions>();

    static {
        for (ServerEditions edition : ServerEditions.values()) {
            aliasMap.put(edition.name(), edition);
            if (edition.legacyAlias != null) {
                aliasMap.put(edition.legacyAlias, edition);
            }
        }
    }

    private @Nullable final String legacyAlias;

    ServerEditions() {
        legacyAlias = null;
    }

    ServerEditions(@NotNull String legacyAlias) {
        this.legacyAlias = legacyAlias;
    }

    /**
     * The lookup is exact and case-sensitive, and an unknown name yields null and thus false. So
     * RMS.isCompatibleWith("CHAIN") is false, and CHAIN.isCompatibleWith("CHAIN") is true.
     */
    public boolean isCompatibleWith(@NotNull String editionName) {
        ServerEditions edition = aliasMap.get(editionName);
        return this == edition;
    }
}
