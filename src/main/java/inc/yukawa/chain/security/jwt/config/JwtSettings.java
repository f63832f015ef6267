/*
 * Holds mutable JWT configuration: access-token lifetime, issuer, signing secret, signature
 * algorithm, and refresh-token lifetime and role. All values are read and written through plain
 * getters and setters, with defaults applied when the object is created.
 */
package inc.yukawa.chain.security.jwt.config;

import io.jsonwebtoken.Jwts;
import io.jsonwebtoken.security.SecureDigestAlgorithm;

import javax.crypto.SecretKey;

public class JwtSettings {

    /**
     * Default token expiration in minutes.
     */
    private Integer tokenExpirationMinutes = 5;

    /**
     * Default token issuer
     */
    private String tokenIssuer;

    /**
     * No default: each application sets its own secret key.
     */
    private String signingKey;

    /**
     * Defaults to HS256, which is HMAC-SHA256. The SecretKey type parameters limit choices to
     * algorithms that sign and verify with the same secret key.
     */
    private SecureDigestAlgorithm<SecretKey, SecretKey> signatureAlg = Jwts.SIG.HS256;

    /**
     * Refresh-token lifetime in minutes. The default of 60 is twelve times the 5-minute
     * access-token default.
     */
    private Integer refreshTokenExpMinutes = 60;

    /**
     * Authority name for refresh tokens; the ROLE_ prefix follows the Spring Security role naming
     * convention.
     */
    private String refreshTokenRole = "ROLE_REFRESH_TOKEN";

    public JwtSettings() {
    }

    public Integer getRefreshTokenExpMinutes() {
        return refreshTokenExpMinutes;
    }

    public void setRefreshTokenExpMinutes(Integer refreshTokenExpMinutes) {
        this.refreshTokenExpMinutes = refreshTokenExpMinutes;
    }

    public Integer getTokenExpirationMinutes() {
        return tokenExpirationMinutes;
    }

    /**
     * Boxed Integer parameter, so this setter, like the other Integer setter, can store null in
     * place of the default.
     */
    public void setTokenExpirationMinutes(Integer tokenExpirationMinutes) {
        this.tokenExpirationMinutes = tokenExpirationMinutes;
    }

    public String getTokenIssuer() {
        return tokenIssuer;
    }

    public void setTokenIssuer(String tokenIssuer) {
        this.tokenIssuer = tokenIssuer;
    }

    public String getSigningKey() {
        return signingKey;
    }

    public void setSigningKey(String signingKey) {
        this.signingKey = signingKey;
    }

    public SecureDigestAlgorithm<SecretKey, SecretKey> getSignatureAlg() {
        return signatureAlg;
    }

    public void setSignatureAlg(SecureDigestAlgorithm<SecretKey, SecretKey> signatureAlg) {
        this.signatureAlg = signatureAlg;
    }

    public String getRefreshTokenRole() {
        return refreshTokenRole;
    }

    public void setRefreshTokenRole(String refreshTokenRole) {
        this.refreshTokenRole = refreshTokenRole;
    }
}
