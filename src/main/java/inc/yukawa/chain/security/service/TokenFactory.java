package inc.yukawa.chain.security.service;

/**
 * Creates tokens for an authenticated owner.
 *
 * @param <AUTH> the type of the owner of the token
 * @param <TOK>  the type of the token created
 */
public interface TokenFactory<AUTH, TOK> {

    TOK createAccessToken(AUTH auth);

    TOK createRefreshToken(AUTH auth);

    TOK createSystemToken(String username, Object details, String... roles);
}
