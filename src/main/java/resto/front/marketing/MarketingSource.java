/*
 * Persisted, root-cached marketing source pairing a display name with extra source strings;
 * isMatchSource decides whether an incoming string refers to it.
 */
package resto.front.marketing;

import com.google.common.collect.Lists;

import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.hibernate.validator.NotNull;

import resto.db.ConstructorWithoutArgs;
import resto.db.Guid;
import resto.db.PersistedEntity;
import resto.db.RootCachedEntity;
import resto.db.Updatable;
import resto.db.loaders.PersistedEntityLoader;

@RootCachedEntity(loader = PersistedEntityLoader.class)
public class MarketingSource  extends PersistedEntity {

    @Updatable
    @NotNull
    @org.jetbrains.annotations.NotNull
    private String name;

    /**
     * The getter returns this list itself, so attached sources are edited on it directly.
     */
    @Updatable
    @NotNull
    @org.jetbrains.annotations.NotNull
    private final List<String> attachedSources = Lists.newArrayList();

    @ConstructorWithoutArgs(publicInSharp = true)
    public MarketingSource() { }

    public MarketingSource(Guid id) {
        super(id);
    }

    public @org.jetbrains.annotations.NotNull String getName() {
        return name;
    }

    public void setName(@org.jetbrains.annotations.NotNull String name) {
        this.name = name;
    }

    public @org.jetbrains.annotations.NotNull List<String> getAttachedSources() {
        return attachedSources;
    }

    /**
     * Matching ignores case, but only attached sources are compared against the trimmed input; the
     * name is compared against it untrimmed, so ' Web ' matches an attached 'web' but not a name
     * 'web'.
     */
    public boolean isMatchSource(@org.jetbrains.annotations.NotNull String source) {
        for (String attachedSource : attachedSources) {
            if (StringUtils.equalsIgnoreCase(attachedSource, source.trim())) {
                return true;
            }
        }

        if (StringUtils.equalsIgnoreCase(name, source)) {
            return true;
        }

        return false;
    }
}
