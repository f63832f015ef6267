package inc.yukawa.chain.security.jwt.token.json;

import inc.yukawa.chain.security.domain.AccessToken;
import inc.yukawa.chain.security.jwt.config.JwtSettings;
import inc.yukawa.chain.security.jwt.token.JwsAccessToken;
import inc.yukawa.chain.security.jwt.token.JwsTokenFactory;
import inc.yukawa.chain.security.jwt.token.JwsTokenRevoker;

import io.jsonwebtoken.Claims;
import io.jsonwebtoken.ClaimsBuilder;
import io.jsonwebtoken.JwtBuilder;
import io.jsonwebtoken.Jwts;
import io.jsonwebtoken.security.Keys;

import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.UUID;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.security.authentication.AccountExpiredException;
import org.springframework.security.authentication.InsufficientAuthenticationException;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.GrantedAuthority;
import org.springframework.stereotype.Component;

import reactor.core.publisher.Mono;

/**
 * Factory object to make AccessTokens.
 */
@Component(value = "security.JwtTokenFactory")
public class JsonWebTokenFactory extends JsonWebTokenReader implements JwsTokenFactory<Authentication, JwsAccessToken> {

	private static final Logger log = LoggerFactory.getLogger(JsonWebTokenFactory.class);

	private final JwtSettings settings;

	/**
	 * Optional bean; when it is null, revocation checks always pass and revoke calls record
	 * nothing.
	 */
	private final JwsTokenRevoker revocationHandler;

	/**
	 * Construct a factory with the specified settings
	 * 
	 * @param settings
	 *            the settings
	 */
	public JsonWebTokenFactory(JwtSettings settings, @Autowired(required = false) JwsTokenRevoker revocationHandler) {
		// The reader verifies with the same HMAC key this factory signs with, so one signing key
		// string serves both.
		super(settings.getSigningKey());
		this.settings = settings;
		this.revocationHandler = revocationHandler;

	}

	/**
	 * Creates refresh token from authentication
	 * 
	 * @param auth
	 *            the user auth
	 * @return the resulting token
	 */
	@Override
	public JsonWebAccessToken createRefreshToken(Authentication auth) {
		// iat and exp both derive from this one timestamp, so exp minus iat equals the configured
		// minutes exactly.
		LocalDateTime currentTime = LocalDateTime.now();

		// Only refresh tokens get a random id; access and system tokens carry none.
		ClaimsBuilder cb = Jwts.claims().subject(auth.getName())
				.issuedAt(Date.from(currentTime.atZone(ZoneId.systemDefault()).toInstant()))
				.id(UUID.randomUUID().toString());

		// total token age
		if (settings.getRefreshTokenExpMinutes() >= 0) {
			// A negative setting omits exp, so the refresh token never expires; 1440 makes it
			// expire one day after issue.
			cb.expiration(Date.from(currentTime.plusMinutes(settings.getRefreshTokenExpMinutes())
					.atZone(ZoneId.systemDefault()).toInstant()));
		}

		if (settings.getTokenIssuer() != null) {
			cb.issuer(settings.getTokenIssuer());
		}

		// The scope holds only the refresh role, not the user's authorities, which is what the
		// refresh validators check for.
		cb.add("scope", Collections.singletonList(settings.getRefreshTokenRole()));

		if (auth.getDetails() != null) {
			cb.add("details", mapDetails(auth));
		}

		// The key must be derived exactly as JsonWebTokenReader derives it, or its signature check
		// rejects the token.
		byte[] keyBytes = settings.getSigningKey().getBytes();
		Claims claims = cb.build();
		JwtBuilder builder = Jwts.builder().claims(claims).signWith(Keys.hmacShaKeyFor(keyBytes),
				settings.getSignatureAlg());

		final String token = builder.compact();
		return new JsonWebAccessToken(token, claims);
	}

	/**
	 * Override hook to reshape details before embedding; the result must be serializable by the
	 * JWT library.
	 */
	protected Object mapDetails(Authentication auth) {
		return auth.getDetails();
	}

	@Override
	public Mono<AccessToken> validateRefreshTokenAsync(String token) {

		// Mono.just evaluates parseToken immediately, so invalid or expired tokens throw from this
		// call rather than arriving as error signals.
		return Mono.just(this.parseToken(token))
				.filter(accessToken -> accessToken.getRoles().contains(settings.getRefreshTokenRole()))
				// no access
				.switchIfEmpty(Mono.error(new InsufficientAuthenticationException(settings.getRefreshTokenRole())))
				// exists but revoked
				.filterWhen(tok -> {
					log.debug("validateRefreshTokenAsync: subject = " + tok.getSubject());
					// A revoked token is dropped here, which turns into the
					// AccountExpiredException below.
					return revocationHandler != null ? revocationHandler.isRevoked(tok).map(r -> !r) : Mono.just(true);
				})
				.switchIfEmpty(Mono.error(new AccountExpiredException("Refresh token revoked")))
				.doOnSuccess(tok -> log.info("validateRefreshTokenAsync: subject : "
						+ (tok != null ? tok.getSubject() : null)))
				.doOnError(throwable -> log.info("validateRefreshTokenAsync: error : " + throwable));
	}

	/**
	 * Returns the token only if it is a valid refresh token and has not shut off
	 * 
	 * @param token
	 *            the token
	 * @return the access token if it's valid
	 */
	public Mono<AccessToken> validateRefresh(String token) {
		// Parse failures and a missing refresh role throw synchronously; only revocation is
		// reported through the Mono.
		final AccessToken accessToken = super.parseToken(token);
		final List<String> scopes = accessToken.getRoles();
		if (scopes != null && scopes.contains(settings.getRefreshTokenRole())) {
			if (revocationHandler != null) {
				// A revoked token becomes an error signal; otherwise the original parsed token is
				// emitted.
				return revocationHandler.isRevoked(accessToken)
						.flatMap(
								revoked -> revoked ? Mono.error(new AccountExpiredException("Refresh token revoked"))
										: Mono.just(false))
						.map(r -> accessToken);
			} else {
				return Mono.just(accessToken);
			}
		}

		throw new InsufficientAuthenticationException(settings.getRefreshTokenRole());
	}

	/**
	 * Revokes the refresh token.
	 * 
	 * @param token
	 *            the token
	 * @return the token
	 */
	public Mono<AccessToken> revokeRefresh(String token) {
		final AccessToken accessToken = super.parseToken(token);
		if (revocationHandler != null) {
			// Emits the token only after the revocation completes.
			return revocationHandler.revoke(accessToken).thenReturn(accessToken);
		} else {
			return Mono.just(accessToken);
		}
	}

	/**
	 * remove all before
	 * 
	 * @param cutOff
	 *            cutoff date
	 * @return success operation
	 */
	public Mono<Void> revokeAllBefore(Instant cutOff) {
		if (revocationHandler != null) {
			return revocationHandler.revokeAllBefore(cutOff);
		} else {
			return Mono.empty();
		}
	}

	/**
	 * Creates access token from authentication
	 * 
	 * @param auth
	 *            the user auth
	 * @return the resulting token
	 */
	@Override
	public JsonWebAccessToken createAccessToken(Authentication auth) {
		// A null expiry falls back to the configured token lifetime.
		return this.createAccessToken(auth, null);
	}

	/**
	 * Create system token object without expiration for making requests between
	 * services
	 * 
	 * @param username
	 *            the username
	 * @param details
	 *            the details
	 * @param roles
	 *            the roles
	 * @return minted system access token
	 */
	@Override
	public JsonWebAccessToken createSystemToken(String username, Object details, String... roles) {

		// System tokens get no exp and no id, so they stay valid as long as the signing key stays
		// the same.
		LocalDateTime currentTime = LocalDateTime.now();

		ClaimsBuilder cb = Jwts.claims().subject(username)
				.issuedAt(Date.from(currentTime.atZone(ZoneId.systemDefault()).toInstant()));

		if (settings.getTokenIssuer() != null) {
			cb.issuer(settings.getTokenIssuer());
		}

		// Roles go in verbatim; an empty argument list gives an empty scope.
		cb.add("scope", Arrays.asList(roles));

		if (details != null) {
			cb.add("details", details);
		}

		byte[] keyBytes = settings.getSigningKey().getBytes();
		Claims claims = cb.build();
		JwtBuilder builder = Jwts.builder().claims(claims).signWith(Keys.hmacShaKeyFor(keyBytes),
				settings.getSignatureAlg());

		final String token = builder.compact();
		return new JsonWebAccessToken(token, claims);
	}

	/**
	 * Creates access token from authentication with optional expiry
	 * 
	 * @param auth
	 *            the user auth
	 * @param expiry:
	 *            token expiry date
	 * @return the resulting token
	 */
	public JsonWebAccessToken createAccessToken(Authentication auth, Date expiry) {
		LocalDateTime currentTime = LocalDateTime.now();
		// An explicit expiry is used as is, even if already past; otherwise, for example, 15
		// configured minutes means exp is 15 minutes after iat.
		Date expiration = (expiry != null) ? expiry
				: Date.from(currentTime.plusMinutes(settings.getTokenExpirationMinutes())
						.atZone(ZoneId.systemDefault()).toInstant());
		ClaimsBuilder cb = Jwts.claims().subject(auth.getName())
				.issuedAt(Date.from(currentTime.atZone(ZoneId.systemDefault()).toInstant())).expiration(expiration);

		if (settings.getTokenIssuer() != null) {
			cb.issuer(settings.getTokenIssuer());
		}

		// JwtAuthenticationProvider turns these authority strings back into granted authorities.
		cb.add("scope", convertAuthorities(auth));

		if (auth.getDetails() != null) {
			cb.add("details", mapDetails(auth));
		}

		byte[] keyBytes = settings.getSigningKey().getBytes();
		Claims claims = cb.build();
		JwtBuilder builder = Jwts.builder().claims(claims).signWith(Keys.hmacShaKeyFor(keyBytes),
				settings.getSignatureAlg());

		final String token = builder.compact();
		return new JsonWebAccessToken(token, claims);
	}

	/**
	 * assemble the list of roles
	 * 
	 * @param authentication
	 *            auth
	 * @return list of roles
	 */
	protected List<String> convertAuthorities(Authentication authentication) {
		return authentication.getAuthorities().stream().map(GrantedAuthority::getAuthority)
				.collect(Collectors.toList());
	}

	@Override
	public String toString() {
		return this.getClass().getSimpleName() + "{" + "settings=" + settings + ", revocationHandler="
				+ revocationHandler + "} " + super.toString();
	}
}
