package inc.yukawa.chain.security.service;

import inc.yukawa.chain.security.domain.AccessToken;

import reactor.core.publisher.Mono;

/**
 * Reads and verifies a token string.
 */
public interface TokenReader {

    AccessToken parseToken(String token);

    Mono<AccessToken> parseTokenAsync(String token);
}
