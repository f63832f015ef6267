/*
 * Reactive revocation contract where every call returns a Mono: test one token, revoke one token,
 * or revoke by a cut-off instant.
 */
package inc.yukawa.chain.security.service;

import inc.yukawa.chain.security.domain.AccessToken;

import java.time.Instant;

import reactor.core.publisher.Mono;

/**
 * Keeps track of revoked tokens.
 */
public interface TokenRevocationService {

    Mono<Boolean> isRevoked(AccessToken token);

    Mono<Void> revoke(AccessToken token);

    Mono<Void> revokeAllBefore(Instant cutOff);
}
