/*
 * Checks JsonWebTokenFactory end to end by creating tokens, reading them back through parseToken
 * and comparing their claims. Access tokens carry the user's roles, orgId detail, issuer and
 * configured lifetime. Refresh tokens carry only a refresh role, an id and their own lifetime, and
 * system tokens carry the given roles with neither expiry nor id. Bad, altered, foreign-keyed and
 * expired strings must fail with named exceptions. Refresh validation and revocation are run once
 * without a revoker and once against MemoryRevoker.
 */
package inc.yukawa.chain.security.jwt.token.json;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import inc.yukawa.chain.security.domain.AccessToken;
import inc.yukawa.chain.security.jwt.config.JwtSettings;
import inc.yukawa.chain.security.jwt.token.JwsTokenRevoker;

import java.time.Instant;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.Test;
import org.springframework.security.authentication.AccountExpiredException;
import org.springframework.security.authentication.BadCredentialsException;
import org.springframework.security.authentication.CredentialsExpiredException;
import org.springframework.security.authentication.InsufficientAuthenticationException;
import org.springframework.security.authentication.UsernamePasswordAuthenticationToken;
import org.springframework.security.core.authority.AuthorityUtils;

import reactor.core.publisher.Mono;
import reactor.test.StepVerifier;

class JsonWebTokenFactoryTest {

	/** A caller's revoker that keeps revoked token ids in memory. */
	static class MemoryRevoker implements JwsTokenRevoker {
		/**
		 * Ids of revoked tokens; of the tokens created here, only refresh tokens carry an id,
		 * while access and system tokens parse with none.
		 */
		final Set<String> revokedIds = new HashSet<>();
		Instant cutOff;

		@Override
		public Mono<Boolean> isRevoked(AccessToken token) {
			// Mono.just runs the lookup when isRevoked is called, not on subscription; the cast
			// assumes the factory passes in its own token type.
			return Mono.just(revokedIds.contains(((JsonWebAccessToken) token).getId()));
		}

		@Override
		public Mono<Void> revoke(AccessToken token) {
			// fromRunnable defers the add until subscription, so a revoke that is never subscribed
			// records nothing.
			return Mono.fromRunnable(() -> revokedIds.add(((JsonWebAccessToken) token).getId()));
		}

		@Override
		public Mono<Void> revokeAllBefore(Instant cutOff) {
			return Mono.fromRunnable(() -> this.cutOff = cutOff);
		}
	}

	/**
	 * Shared by both factories and read when each token is made, so tests change it after the
	 * factories exist; each test instance gets a fresh one.
	 */
	private final JwtSettings settings = new JwtSettings() {{
		setSigningKey("TestRatherStrongSecretKeyForSigningTestTokens");
	}};

	private final JsonWebTokenFactory factory = new JsonWebTokenFactory(settings, null);

	private final MemoryRevoker revoker = new MemoryRevoker();

	/**
	 * Same settings and key as factory, so tokens from either can be read by the other.
	 */
	private final JsonWebTokenFactory revokingFactory = new JsonWebTokenFactory(settings, revoker);

	private static UsernamePasswordAuthenticationToken alice() {
		UsernamePasswordAuthenticationToken auth = new UsernamePasswordAuthenticationToken("alice", null,
				AuthorityUtils.createAuthorityList("ROLE_USER", "ROLE_ADMIN"));
		auth.setDetails(Map.of("orgId", "org-1"));
		return auth;
	}

	/**
	 * Round-trips a created token through parseToken, so the claims compared are the ones that
	 * were signed.
	 */
	private JsonWebAccessToken read(JsonWebAccessToken token) {
		return (JsonWebAccessToken) factory.parseToken(token.getToken());
	}

	/**
	 * Lifetime in whole minutes; integer division drops any remainder, e.g. 900,000 ms gives 15.
	 */
	private static long minutes(JsonWebAccessToken token) {
		return (token.getExpiration().getTime() - token.getIssuedAt().getTime()) / 60_000;
	}

	@Test
	void accessTokenCarriesUserScopeDetailsIssuerAndExpiry() {
		// Set after the factory was built, yet the assertions below show it applies to the next
		// token.
		settings.setTokenIssuer("chain");
		settings.setTokenExpirationMinutes(15);
		JsonWebAccessToken token = read(factory.createAccessToken(alice()));

		assertEquals("alice", token.getSubject());
		assertEquals(List.of("ROLE_USER", "ROLE_ADMIN"), token.getRoles());
		assertEquals("org-1", token.getOrgId());
		assertEquals("chain", token.getClaims().getIssuer());
		assertEquals(15, minutes(token));
		// Access tokens get no id, which is the value MemoryRevoker keys on.
		assertNull(token.getId());

		// Expiry is rounded down to whole seconds because JWT times are stored in seconds; e.g.
		// now 5,123 ms gives (5 + 3600) × 1000 = 3,605,000 ms, which survives the round trip
		// unchanged.
		Date expiry = new Date((System.currentTimeMillis() / 1000 + 3600) * 1000);
		assertEquals(expiry, read(factory.createAccessToken(alice(), expiry)).getExpiration());
	}

	@Test
	void noTokenIsSignedWithoutTheCallersSigningKey() {
		// Settings without a signing key make the constructor throw, before any token can be made.
		assertThrows(NullPointerException.class, () -> new JsonWebTokenFactory(new JwtSettings(), null));
	}

	@Test
	void refreshTokenHasOnlyTheRefreshRoleAnIdAndItsOwnExpiry() {
		JsonWebAccessToken token = read(factory.createRefreshToken(alice()));

		assertEquals(List.of("ROLE_REFRESH_TOKEN"), token.getRoles());
		assertNotNull(token.getId());
		// 60 minutes is the refresh lifetime when none is set; the orgId detail is kept even
		// though the roles are replaced.
		assertEquals(60, minutes(token));
		assertNull(token.getClaims().getIssuer());
		assertEquals("org-1", token.getOrgId());

		// A negative lifetime leaves the expiration claim out entirely.
		settings.setRefreshTokenExpMinutes(-1);
		assertNull(read(factory.createRefreshToken(alice())).getExpiration());
	}

	@Test
	void systemTokenHasTheGivenRolesNoExpiryAndNoId() {
		// Details are passed directly rather than through an Authentication, and their orgId entry
		// becomes the token's orgId.
		JsonWebAccessToken token = read(factory.createSystemToken("svc", Map.of("orgId", "org-9"), "ROLE_SYSTEM"));

		assertEquals("svc", token.getSubject());
		assertEquals(List.of("ROLE_SYSTEM"), token.getRoles());
		assertEquals("org-9", token.getOrgId());
		assertNull(token.getExpiration());
		assertNull(token.getId());
	}

	@Test
	void parseTokenVerifiesTheSignature() {
		String token = factory.createAccessToken(alice()).getToken();
		AccessToken parsed = factory.parseToken(token);
		assertEquals(token, parsed.getToken());
		assertEquals("alice", parsed.getSubject());

		// A compact JWS splits into header, payload and signature; joining alice's header and
		// signature with another token's payload gives a string whose signature no longer matches.
		String[] parts = token.split("\\.");
		String[] other = factory.createSystemToken("mallory", null, "ROLE_ADMIN").getToken().split("\\.");
		String tampered = parts[0] + "." + other[1] + "." + parts[2];
		JwtSettings otherKey = new JwtSettings();
		otherKey.setSigningKey("AnotherRatherStrongDummySecretKeyForSigning");
		// Signed with a different key, so it is well formed but fails verification here.
		String foreign = new JsonWebTokenFactory(otherKey, null).createAccessToken(alice()).getToken();

		// Every one of the four inputs, the empty string included, gives BadCredentialsException
		// with the same message.
		for (String bad : List.of("garbage", "", tampered, foreign)) {
			BadCredentialsException e = assertThrows(BadCredentialsException.class, () -> factory.parseToken(bad));
			assertEquals("TOKEN_INVALID", e.getMessage());
		}
	}

	@Test
	void expiryIsCheckedWithThirtySecondsSkew() {
		long now = System.currentTimeMillis();
		// A token that expired 10 s ago is still accepted, while one that expired 60 s ago is
		// refused, so the allowed clock skew lies between the two.
		String late = factory.createAccessToken(alice(), new Date(now - 10_000)).getToken();
		assertEquals("alice", factory.parseToken(late).getSubject());

		String expired = factory.createAccessToken(alice(), new Date(now - 60_000)).getToken();
		CredentialsExpiredException e = assertThrows(CredentialsExpiredException.class,
				() -> factory.parseToken(expired));
		assertEquals("TOKEN_EXPIRED", e.getMessage());
	}

	@Test
	void parseTokenAsyncSignalsErrorsInsteadOfThrowing() {
		String token = factory.createAccessToken(alice()).getToken();
		StepVerifier.create(factory.parseTokenAsync(token).map(AccessToken::getSubject))
				.expectNext("alice").verifyComplete();

		// parseTokenAsync returns a Mono for a bad string rather than throwing, and the error
		// reaches only the subscriber.
		Mono<AccessToken> bad = factory.parseTokenAsync("garbage");
		StepVerifier.create(bad).expectError(BadCredentialsException.class).verify();
	}

	@Test
	void validRefreshTokenPassesWithoutRevoker() {
		// Without a revoker a valid refresh token passes both methods, and each returns a Mono of
		// the parsed token.
		String refresh = factory.createRefreshToken(alice()).getToken();

		StepVerifier.create(factory.validateRefreshTokenAsync(refresh).map(AccessToken::getSubject))
				.expectNext("alice").verifyComplete();
		StepVerifier.create(factory.validateRefresh(refresh).map(AccessToken::getSubject))
				.expectNext("alice").verifyComplete();
	}

	@Test
	void accessTokenIsNoRefreshToken() {
		String access = factory.createAccessToken(alice()).getToken();

		StepVerifier.create(factory.validateRefreshTokenAsync(access))
				.expectError(InsufficientAuthenticationException.class).verify();
		// validateRefresh throws this directly for an access token, while the async form signals
		// it; a revoked token, below, is signalled by both.
		assertThrows(InsufficientAuthenticationException.class, () -> factory.validateRefresh(access));
	}

	@Test
	void revokedRefreshTokenIsRefused() {
		String refresh = revokingFactory.createRefreshToken(alice()).getToken();
		// Not yet revoked, so one token is emitted.
		StepVerifier.create(revokingFactory.validateRefreshTokenAsync(refresh)).expectNextCount(1).verifyComplete();

		// revokeRefresh emits the parsed token, whose raw string is the one passed in, and the
		// revoker stores its id.
		StepVerifier.create(revokingFactory.revokeRefresh(refresh).map(AccessToken::getToken))
				.expectNext(refresh).verifyComplete();
		assertEquals(1, revoker.revokedIds.size());

		// A revoked refresh token is refused with AccountExpiredException, not
		// BadCredentialsException.
		StepVerifier.create(revokingFactory.validateRefreshTokenAsync(refresh))
				.expectError(AccountExpiredException.class).verify();
		StepVerifier.create(revokingFactory.validateRefresh(refresh))
				.expectError(AccountExpiredException.class).verify();
	}

	@Test
	void revokeAllBeforeReachesTheRevokerOrPassesThrough() {
		Instant cutOff = Instant.now();
		// With a revoker, the cut-off is handed through unchanged.
		StepVerifier.create(revokingFactory.revokeAllBefore(cutOff)).verifyComplete();
		assertEquals(cutOff, revoker.cutOff);

		// Without one, revokeAllBefore just completes, and revokeRefresh still emits the token.
		StepVerifier.create(factory.revokeAllBefore(cutOff)).verifyComplete();
		String refresh = factory.createRefreshToken(alice()).getToken();
		StepVerifier.create(factory.revokeRefresh(refresh).map(AccessToken::getToken))
				.expectNext(refresh).verifyComplete();
	}
}
