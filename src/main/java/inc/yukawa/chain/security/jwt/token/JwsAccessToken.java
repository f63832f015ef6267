package inc.yukawa.chain.security.jwt.token;

import inc.yukawa.chain.security.domain.AccessToken;

/**
 * An accessToken that is signed using a signature and implements the JWS.
 */
public interface JwsAccessToken extends AccessToken {

}
