package inc.yukawa.chain.security.jwt.token.json;

import inc.yukawa.chain.security.domain.AccessToken;
import inc.yukawa.chain.security.service.TokenReader;

import java.util.List;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.security.authentication.AuthenticationProvider;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.AuthenticationException;
import org.springframework.security.core.GrantedAuthority;
import org.springframework.security.core.authority.SimpleGrantedAuthority;

/**
 * Performs the authentication of the user (and resource server) based on the
 * credentials in the token
 */
public class JwtAuthenticationProvider implements AuthenticationProvider {
	private static final Logger log = LoggerFactory.getLogger(JwtAuthenticationProvider.class);

	private final TokenReader tokenReader;

	/**
	 * Constructor, specifies the JWT parser service.
	 * 
	 * @param tokenReader
	 *            the token reader
	 */
	@Autowired
	public JwtAuthenticationProvider(TokenReader tokenReader) {
		this.tokenReader = tokenReader;
	}

	/**
	 * Authenticates the token and return the user data
	 * 
	 * @param authentication
	 *            the temporary authentication
	 * @return the new authentication user data
	 */
	@Override
	public Authentication authenticate(Authentication authentication) throws AuthenticationException {
		log.trace("authenticate: authenticating {}", authentication);
		Object credentials = authentication.getCredentials();
		// Null credentials become the string "null" and are passed to the parser like any other
		// token.
		AccessToken access = tokenReader.parseToken(String.valueOf(credentials));
		// The token must carry a scope claim; if getRoles returns null, the stream call fails.
		List<GrantedAuthority> authorities = access.getRoles().stream().map(SimpleGrantedAuthority::new)
				.collect(Collectors.toList());
		log.debug("authenticate: {}", access.getSubject());
		// The rebuilt authentication keeps the raw token as credentials, plus the details claim
		// and the scope roles.
		return new JsonWebAuthenticationToken(access.getSubject(), access.getToken(), access.getDetails(), authorities);
	}

	/**
	 * checks if the authentication class is supported
	 * 
	 * @param authentication
	 *            auth object
	 * @return true if it can be used
	 */
	@Override
	public boolean supports(Class<?> authentication) {
		// Handles only JsonWebAuthenticationToken and its subclasses; other authentication types
		// are left to other providers.
		return (JsonWebAuthenticationToken.class.isAssignableFrom(authentication));
	}
}
