package inc.yukawa.chain.security.jwt.token.json;

import inc.yukawa.chain.security.domain.AccessToken;
import inc.yukawa.chain.security.jwt.token.JwsTokenReader;

import io.jsonwebtoken.Claims;
import io.jsonwebtoken.ExpiredJwtException;
import io.jsonwebtoken.Jws;
import io.jsonwebtoken.JwtException;
import io.jsonwebtoken.Jwts;
import io.jsonwebtoken.security.Keys;

import javax.crypto.SecretKey;

import org.springframework.security.authentication.BadCredentialsException;
import org.springframework.security.authentication.CredentialsExpiredException;

import reactor.core.publisher.Mono;

/**
 * Verifies HMAC-signed JWS strings and maps library failures to Spring Security exceptions,
 * TOKEN_INVALID or TOKEN_EXPIRED.
 */
public class JsonWebTokenReader implements JwsTokenReader {

	private final SecretKey secretKey;

	/**
	 * Tolerance for time checks: a token is still accepted up to 30 seconds after its exp.
	 */
	protected int clockSkewSeconds = 30;

	public JsonWebTokenReader(String signingKey) {
		this.secretKey = Keys.hmacShaKeyFor(signingKey.getBytes());
	}

	/**
	 * Parse the token and return the output of the parsing, else throw it's own
	 * exception
	 * 
	 * @param token
	 *            the token
	 * @return the claims
	 */
	private Jws<Claims> parseClaims(String token) {
		try {
			return Jwts.parser().verifyWith(secretKey).clockSkewSeconds(clockSkewSeconds).build()
					.parseSignedClaims(token);
		} catch (ExpiredJwtException expiredEx) {
			throw new CredentialsExpiredException("TOKEN_EXPIRED", expiredEx);
		} catch (JwtException | IllegalArgumentException ex) {
			// Malformed, unsigned, empty, wrongly signed or not yet valid input is reported
			// separately from expiry, so callers can tell the two cases apart.
			throw new BadCredentialsException("TOKEN_INVALID", ex);
		}
	}

	@Override
	public Mono<AccessToken> parseTokenAsync(String input) {
		// fromSupplier defers parsing until subscription, so failures arrive as error signals
		// rather than being thrown.
		return Mono.fromSupplier(() -> parseToken(input));
	}

	@Override
	public AccessToken parseToken(String input) {
		// Keeps the exact input string alongside the verified payload; parseClaims already maps
		// every parse failure to TOKEN_INVALID or TOKEN_EXPIRED.
		return new JsonWebAccessToken(input, parseClaims(input).getPayload());
	}
}
