package inc.yukawa.chain.security.jwt.token;

import inc.yukawa.chain.security.service.TokenReader;

/**
 * Reads signed JWS tokens.
 */
public interface JwsTokenReader extends TokenReader {
}
