/*
 * Runs JwtAuthenticationProvider behind a ProviderManager. An unauthenticated
 * JsonWebAuthenticationToken holding a raw JWS comes back authenticated, with the token's subject
 * as principal, the same string as credentials, and roles and details taken from its claims. An
 * unparseable string fails with BadCredentialsException.
 */
package inc.yukawa.chain.security.jwt.token.json;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import inc.yukawa.chain.security.jwt.config.JwtSettings;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.springframework.security.authentication.BadCredentialsException;
import org.springframework.security.authentication.ProviderManager;
import org.springframework.security.authentication.UsernamePasswordAuthenticationToken;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.authority.AuthorityUtils;

class JwtAuthenticationProviderTest {

	private final JsonWebTokenFactory factory = new JsonWebTokenFactory(new JwtSettings() {{
		setSigningKey("TestRatherStrongSecretKeyForSigningTestTokens");
	}}, null);

	/**
	 * ProviderManager skips any provider whose supports() rejects the request's class, so
	 * supports() decides which requests reach this provider.
	 */
	private final ProviderManager manager = new ProviderManager(new JwtAuthenticationProvider(factory));

	@Test
	void authenticatesTheRawToken() {
		UsernamePasswordAuthenticationToken user = new UsernamePasswordAuthenticationToken("alice", null,
				AuthorityUtils.createAuthorityList("ROLE_USER"));
		user.setDetails(Map.of("orgId", "org-1"));
		String token = factory.createAccessToken(user).getToken();

		Authentication auth = manager.authenticate(new JsonWebAuthenticationToken(token));

		assertTrue(auth.isAuthenticated());
		assertEquals("alice", auth.getPrincipal());
		assertEquals(token, auth.getCredentials());
		// With one role, turning the set into a list can't reorder it.
		assertEquals(List.of("ROLE_USER"), AuthorityUtils.authorityListToSet(auth.getAuthorities()).stream().toList());
		assertEquals(Map.of("orgId", "org-1"), auth.getDetails());

		// The parse failure passes out of the manager unchanged as BadCredentialsException.
		assertThrows(BadCredentialsException.class,
				() -> manager.authenticate(new JsonWebAuthenticationToken("garbage")));
	}

	@Test
	void supportsOnlyJsonWebAuthenticationTokens() {
		JwtAuthenticationProvider provider = new JwtAuthenticationProvider(factory);
		assertTrue(provider.supports(JsonWebAuthenticationToken.class));
		// A username and password token is not accepted, which leaves it to other providers.
		assertFalse(provider.supports(UsernamePasswordAuthenticationToken.class));
	}
}
