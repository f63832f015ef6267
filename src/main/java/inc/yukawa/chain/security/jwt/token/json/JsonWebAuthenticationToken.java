package inc.yukawa.chain.security.jwt.token.json;

import java.util.Collection;

import org.springframework.security.authentication.AbstractAuthenticationToken;
import org.springframework.security.core.GrantedAuthority;

/**
 * An authentication that carries a raw JWS string as its credentials.
 */
public class JsonWebAuthenticationToken extends AbstractAuthenticationToken {

	private final String subject;

	private final String token;

	/**
	 * Construct an unauthenticated token to be verified
	 * 
	 * @param token
	 *            The raw JWS string
	 */
	public JsonWebAuthenticationToken(String token) {
		super(null);
		this.subject = null;
		this.token = token;
	}

	/**
	 * Construct an authenticated token
	 * 
	 * @param subject
	 *            The subject of the token
	 * @param token
	 *            The raw JWS string
	 * @param details
	 *            The details of the token
	 * @param authorities
	 *            The roles of the token
	 */
	public JsonWebAuthenticationToken(String subject, String token, Object details,
			Collection<? extends GrantedAuthority> authorities) {
		super(authorities);
		this.subject = subject;
		this.token = token;
		setDetails(details);
		setAuthenticated(true);
	}

	@Override
	public Object getCredentials() {
		return token;
	}

	@Override
	public Object getPrincipal() {
		return subject;
	}
}
