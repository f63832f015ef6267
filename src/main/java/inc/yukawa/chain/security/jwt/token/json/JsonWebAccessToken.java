package inc.yukawa.chain.security.jwt.token.json;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import inc.yukawa.chain.security.jwt.token.JwsAccessToken;

import io.jsonwebtoken.Claims;
import io.swagger.v3.oas.annotations.media.Schema;

import jakarta.xml.bind.annotation.XmlTransient;
import jakarta.xml.bind.annotation.XmlType;

import java.util.Date;
import java.util.List;
import java.util.Map;

/**
 * An AccessToken that will be signed with the {@link JsonWebTokenFactory} and
 * made available to the user to present to a resource server in order to
 * demonstrate the identity of the end user.
 */
@XmlType(name = "JsonWebAccessToken")
@JsonIgnoreProperties(ignoreUnknown = true)
@Schema
public class JsonWebAccessToken implements JwsAccessToken {

	private String rawToken;
	
	/**
	 * Claims are never serialized to JSON or XML, so an instance built by the no-arg constructor
	 * has null claims and every claim getter needs the two-argument constructor.
	 */
	@JsonIgnore
	@XmlTransient
	private Claims claims;

	/**
	 * Construct a JsonWebAccessToken
	 */
	public JsonWebAccessToken() {
	}

	/**
	 * Construct a JsonWebAccessToken
	 * 
	 * @param token
	 *            The signed JWS string
	 * @param claims
	 *            The claims of the token
	 */
	public JsonWebAccessToken(final String token, Claims claims) {
		this.rawToken = token;
		this.claims = claims;
	}

	/**
	 * Return the token string
	 * 
	 * @return The actual token string
	 */
	@Override
	public String getToken() {
		return rawToken;
	}

	@Override
	public String getSubject() {
		return claims.getSubject();
	}

	/**
	 * access the claims of the token
	 */
	public Claims getClaims() {
		return claims;
	}

	@Override
	public String toString() {
		return "JsonWebAccessToken{" + rawToken + "}";
	}

	@Override
	public Date getExpiration() {
		return claims.getExpiration();
	}

	@Override
	public List<String> getRoles() {
		// Roles live in the "scope" claim, which JsonWebTokenFactory always writes as a list of
		// strings.
		return get("scope", List.class);
	}

	@Override
	public Map<String, Object> getDetails() {
		return get("details", Map.class);
	}

	protected <D> D get(String name, Class<D> cls) {
		return claims.get(name, cls);
	}

	public String getId() {
		return claims.getId();
	}

	public String getOrgId() {
		// Any failure, such as absent details or a non-string orgId, yields null instead of an
		// exception.
		try {
			return (String) getDetails().get("orgId");
		} catch (Exception e) {
			return null;
		}
	}

	public Date getIssuedAt() {
		return claims.getIssuedAt();
	}
}
