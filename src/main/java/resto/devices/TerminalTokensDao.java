/*
 * Holds two in-memory indexed views over TerminalToken entities, both registered with the entity
 * manager, plus a cache of secrets that have already been verified. The terminal-id view covers
 * every non-deleted token, whether valid or revoked. The launcher-id view covers only VALID tokens
 * whose terminal has a launcher id. isValidToken uses the launcher view first, then the cache, and
 * falls back to TerminalToken.matches.
 */
package resto.devices;

import com.google.common.collect.Ordering;

import java.util.HashMap;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.db.AbstractMemoryEntityManager;
import resto.db.Entity;
import resto.db.Guid;
import resto.index.DefaultIndexedView;
import resto.index.IndexHashingStrategy;
import resto.utils.Pair;

public class TerminalTokensDao {

	private final DefaultIndexedView<TerminalToken, String, Guid, Guid> actualTokensByLauncherIds;
	private final DefaultIndexedView<TerminalToken, Guid, Guid, Guid> tokensByTerminals;
	/**
	 * Keyed by terminal id; each entry holds the last secret that matched and the hash it matched
	 * against.
	 */
	private final Map<Guid, SecretAndHash> validTokensHashesCache;

	public TerminalTokensDao(@NotNull AbstractMemoryEntityManager entityManager) {
		// Keyed by launcher id; the filter admits only tokens with a non-null launcher id and
		// VALID status.
		this.actualTokensByLauncherIds = new DefaultIndexedView<>("TerminalToken_launcherId",
				token -> token.getTerminal().getLauncherId(),
				IndexHashingStrategy.EQUALITY_NOTNULL,
				token -> token != null &&
						token.getTerminal().getLauncherId() != null &&
						token.getStatus() == TerminalTokenStatus.VALID,
				Entity.FUNCTION_ID, Ordering.natural(),
				Entity.FUNCTION_ID, Ordering.natural(), true);
		// Keyed by terminal id; admits valid and revoked tokens alike, excluding only deleted
		// ones.
		this.tokensByTerminals = new DefaultIndexedView<>("TerminalToken_terminal",
				token -> token.getTerminal().getId(),
				IndexHashingStrategy.EQUALITY_NOTNULL,
				token -> token != null && !token.isDeleted(),
				Entity.FUNCTION_ID, Ordering.natural(),
				Entity.FUNCTION_ID, Ordering.natural(), true);
		this.validTokensHashesCache = new HashMap<>();
		this.entityManager = entityManager;
		this.entityManager.addIndexedView(TerminalToken.class, actualTokensByLauncherIds);
		this.entityManager.addIndexedView(TerminalToken.class, tokensByTerminals);
	}


	boolean isValidToken(@NotNull String launcherId, @NotNull Guid secret) {
		TerminalToken token = actualTokensByLauncherIds.getUniqueElement(launcherId);

		if (token == null) {
			return false;
		}

		// Cache entries are keyed by terminal id, so a reissued token for the same terminal lands
		// on the same entry.
		Guid cacheKey = token.getTerminal().getId();
		String secretHash = token.getSecretHash();
		SecretAndHash cachedSecretAndHash = this.validTokensHashesCache.get(cacheKey);

		if (cachedSecretAndHash != null) {
			// The cached entry counts only while the stored hash is unchanged; then a plain Guid
			// comparison replaces matches. After issueToken gives a token a new hash, the entry is
			// dropped and the new secret is checked through matches.
			if (cachedSecretAndHash.getHash().equals(secretHash)) {
				return cachedSecretAndHash.getSecret().equals(secret);
			}
			// Cached hash is outdated, the token has changed
			validTokensHashesCache.remove(cacheKey);
		}

		// A failed match adds nothing to the cache, so only secrets that were verified are ever
		// cached.
		if (!token.matches(secret)) {
			return false;
		}

		validTokensHashesCache.put(cacheKey, new SecretAndHash(secret, secretHash));

		return true;
	}


	@NotNull
	private final AbstractMemoryEntityManager entityManager;


	boolean isTokenIssued(@NotNull Terminal terminal) {
		// Also true for revoked tokens, because this view excludes only deleted ones.
		return !tokensByTerminals.getAll(terminal.getId()).isEmpty();
	}


	@Nullable
	TerminalToken tryGetToken(@NotNull Terminal terminal) {
		return tokensByTerminals.getUniqueElement(terminal.getId());
	}


	/**
	 * Pairs a verified secret with the token hash it was checked against.
	 */
	private static final class SecretAndHash extends Pair<Guid, String> {

		public SecretAndHash(@NotNull Guid secret, @NotNull String hash) {
			super(secret, hash);
		}

		@NotNull
		public Guid getSecret() {
			return this.getFirstStrict();
		}

		@NotNull
		public String getHash() {
			return this.getSecondStrict();
		}
	}
}
