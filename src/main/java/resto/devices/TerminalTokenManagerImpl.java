/*
 * Manages per-terminal authentication tokens by issuing, validating, checking, revoking, deleting
 * and storing them. Lookups go through the TerminalTokensDao taken from RestoServiceLocator, and
 * changes go through TerminalToken entity methods. Issuing and storing run inside EntityManager
 * transactions and fire front events. Revoking and deleting act on whatever token the DAO returns
 * for the terminal, and only log when there is none.
 */
package resto.devices;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.core.RestoServiceLocator;
import resto.db.EntityManager;
import resto.db.Guid;
import resto.event.FrontEvents;
import resto.front.User;
import resto.utils.log4j.RestoLogger;

public final class TerminalTokenManagerImpl implements TerminalTokenManager {

	private static final RestoLogger LOG = RestoLogger.getLogger();


	/**
	 * Package-private, so only code in resto.devices can create instances.
	 */
	TerminalTokenManagerImpl() { }


	@NotNull
	@Override
	public Guid issueToken(@NotNull Terminal terminal, @Nullable User user, @Nullable String remoteAddr) {
		if (LOG.isInfoEnabled()) {
			LOG.info(String.format("Issuing authentication token for terminal %s on behalf of user %s.", terminal, user));
		}

		// The plain secret is created outside the transaction and handed back to the caller; the
		// token itself is given this value through its constructor or updateSecretHash.
		Guid secret = TerminalToken.generateSecret();
		Guid result = RestoServiceLocator.get(EntityManager.class).callTransacted(() -> {
			TerminalTokensDao tokensDao = RestoServiceLocator.get(TerminalTokensDao.class);
			// The DAO returns any token that is not deleted, so a revoked token can come back
			// here.
			TerminalToken token = tokensDao.tryGetToken(terminal);
			// A revoked token is soft-deleted, which removes it from the DAO's terminal index, and
			// then a fresh token is saved in its place.
			if (token != null && token.isRevoked()) {
				// A revoked token is deleted and replaced by a new one.
				token.softDelete();
				token = null;
			}

			if (token == null) {
				token = new TerminalToken(terminal, secret, user);
				token.save();
			} else {
				token.updateSecretHash(secret);
			}
			// The event fires on both paths, inside the same transaction as the save or update.
			FrontEvents.fireTokenIssued(terminal, user, remoteAddr);

			if (LOG.isTraceEnabled()) {
				LOG.trace.format("Have just issued authentication token. Terminal: %s.", terminal);
			}
			return secret;
		});
		return result;
	}


	@Override
	public boolean isValidToken(@NotNull String launcherId,
			@NotNull Guid tokenId) {
		// The token is found by launcher id, and only VALID tokens are indexed there.
		boolean result = RestoServiceLocator.get(TerminalTokensDao.class).isValidToken(launcherId, tokenId);

		if (LOG.isTraceEnabled()) {
			LOG.trace(String.format("Have just validated an authentication token. Launcher id: %s. " +
					"Is valid: %s.", launcherId, result));
		}
		return result;
	}


	@Override
	public boolean isTokenIssued(@NotNull Terminal terminal) {
		return RestoServiceLocator.get(TerminalTokensDao.class).isTokenIssued(terminal);
	}


	@Override
	public void revokeToken(@NotNull Terminal terminal) {
		TerminalToken token = RestoServiceLocator.get(TerminalTokensDao.class).tryGetToken(terminal);
		if (token != null) {
			LOG.warn.format("Revoking the authentication token of terminal %s", terminal);
			// A revoked token stays in the terminal index, so isTokenIssued still returns true
			// while isValidToken returns false.
			token.revoke();
			FrontEvents.fireTokenRevoked(terminal);
		} else if (LOG.isDebugEnabled()) {
			LOG.debug(String.format("There is no authentication token to revoke," +
					" because no token has been to issued to terminal %s", terminal));
		}
	}


	@Override
	public void deleteToken(@NotNull Terminal terminal) {
		TerminalToken token = RestoServiceLocator.get(TerminalTokensDao.class).tryGetToken(terminal);
		if (token != null) {
			LOG.warn.format("Deleting the authentication token of terminal %s", terminal);
			// Soft deletion removes the token from both DAO indexes; unlike revoke, no front event
			// is fired.
			token.softDelete();
		} else if (LOG.isDebugEnabled()) {
			LOG.debug(String.format("There is no authentication token to delete," +
					" because no token has been to issued to terminal %s", terminal));
		}
	}


	@Override
	public void storeToken(@NotNull Terminal terminal,
			@NotNull Guid tokenId,
			@Nullable User user,
			@Nullable String remoteAddr) {
		RestoServiceLocator.get(EntityManager.class).runTransacted(() -> {
			// The check and the save share one transaction, and the caller-supplied tokenId
			// becomes the secret. Any non-deleted token, including a revoked one, blocks storing.
			if (!isTokenIssued(terminal)) {
				LOG.warn.format("Storing authentication token for terminal %s on behalf of user %s", terminal, user);

				TerminalToken token = new TerminalToken(terminal, tokenId, user);
				token.save();
				if (LOG.isTraceEnabled()) {
					LOG.trace(String.format("Have just stored secret for terminal %s.", terminal));
				}
				FrontEvents.fireTokenStored(terminal, user, remoteAddr);
			} else if (LOG.isDebugEnabled()) {
				LOG.debug("Unable to store authentication token, because a token has already been issued ");
			}
		});
	}
}
