package inc.yukawa.chain.security.jwt.token;

import inc.yukawa.chain.security.domain.AccessToken;
import inc.yukawa.chain.security.service.TokenFactory;

import reactor.core.publisher.Mono;

/**
 * The factory to create a refresh token for a user
 *
 * @param <AUTH>
 *            The type of token that constitutes the identified owner of the
 *            access token. {@link Authentication} is common, but can be
 *            anything that is serializable.
 */
public interface JwsTokenFactory<AUTH, TOK> extends TokenFactory<AUTH, TOK>, JwsTokenReader {

	/**
	 * Emits the parsed token only when it carries the refresh role and is not revoked; otherwise
	 * emits an error.
	 */
	Mono<AccessToken> validateRefreshTokenAsync(String token);
}
