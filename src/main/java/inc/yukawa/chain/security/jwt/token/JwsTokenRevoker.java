package inc.yukawa.chain.security.jwt.token;

import inc.yukawa.chain.security.service.TokenRevocationService;

/**
 * Determines if a refresh token or token id is still a valid
 */
public interface JwsTokenRevoker extends TokenRevocationService {

}
