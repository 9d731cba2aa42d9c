/*
 * Holds one connection's settings: name, fsRarId and URL, which are required, plus an optional
 * terminal id, terminal name and allowed terminal ids. All fields are final and set only through
 * the constructor chain, which ends at the six-argument constructor; it sets the three versionTtn
 * fields to null, so their getters return null for instances built through these constructors.
 * toString leaves out the version fields and the allowed terminals.
 */
package resto.external.egais.transfer;

import java.util.Collection;

import org.hibernate.validator.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.db.ConstructorWithoutArgs;
import resto.db.DataClassEntityField;
import resto.db.Guid;
import resto.external.egais.model.EgaisInternalDocumentStatus;

@DataClassEntityField
public class EgaisConnectionSettings {

    @NotNull
    @org.jetbrains.annotations.NotNull
    private final String name;

    @NotNull
    @org.jetbrains.annotations.NotNull
    private final String fsRarId;

    @Nullable
    private final String versionTtn;

    @Nullable
    private final String versionTtnNew;

    @Nullable
    private final EgaisInternalDocumentStatus versionTtnStatus;

    @NotNull
    @org.jetbrains.annotations.NotNull
    private final String url;

    @Nullable
    private final Guid terminalId;

    @Nullable
    private final String terminalName;

    /**
     * Stored as the caller's reference, without a copy, and returned the same way by
     * getAllowedTerminals.
     */
    @Nullable
    private final Collection<Guid> allowedTerminals;

    @ConstructorWithoutArgs(publicInSharp = true)
    protected EgaisConnectionSettings() {
        // Fills the required strings with empty strings, not null, so the non-null getters still
        // hold for an instance made this way.
        this("", "", "", null, null, null);
    }

    public EgaisConnectionSettings(@org.jetbrains.annotations.NotNull String name,
                                   @org.jetbrains.annotations.NotNull String fsRarId,
                                   @org.jetbrains.annotations.NotNull String url) {
        // Terminal id, terminal name and allowed terminals are all left null.
        this(name, fsRarId, url, null, null, null);
    }

    public EgaisConnectionSettings(@org.jetbrains.annotations.NotNull String name,
                                   @org.jetbrains.annotations.NotNull String fsRarId,
                                   @org.jetbrains.annotations.NotNull String url,
                                   @Nullable Guid terminalId,
                                   @Nullable String terminalName,
                                   @Nullable Collection<Guid> allowedTerminals) {
        this.name = name;
        this.fsRarId = fsRarId;
        this.versionTtn = null;
        this.versionTtnNew = null;
        this.versionTtnStatus = null;
        this.url = url;
        this.terminalId = terminalId;
        this.terminalName = terminalName;
        this.allowedTerminals = allowedTerminals;
    }

    public @org.jetbrains.annotations.NotNull String getName() {
        return name;
    }

    public @org.jetbrains.annotations.NotNull String getFsRarId() {
        return fsRarId;
    }

    public @Nullable String getVersionTtn() {
        return versionTtn;
    }

    public @Nullable String getVersionTtnNew() {
        return versionTtnNew;
    }

    public @Nullable EgaisInternalDocumentStatus getVersionTtnStatus() {
        return versionTtnStatus;
    }

    public @org.jetbrains.annotations.NotNull String getUrl() {
        return url;
    }

    public @Nullable Guid getTerminalId() {
        return terminalId;
    }

    public @Nullable String getTerminalName() {
        return terminalName;
    }

    public @Nullable Collection<Guid> getAllowedTerminals() {
        return allowedTerminals;
    }

    @Override
    public String toString() {
        // terminalId is wrapped in quotes like the strings; a null id or name prints as 'null'.
        return "EgaisConnectionSettings{" +
                "name='" + name + '\'' +
                ", fsRarId='" + fsRarId + '\'' +
                ", url='" + url + '\'' +
                ", terminalId='" + terminalId + '\'' +
                ", terminalName='" + terminalName + '\'' +
                '}';
    }
}
