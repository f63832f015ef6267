/*
 * Issues an access token for a user, authenticates it and validates a refresh token, as a caller's
 * application uses the library. Started as the README shows.
 */
import inc.yukawa.chain.security.domain.AccessToken;
import inc.yukawa.chain.security.jwt.config.JwtSettings;
import inc.yukawa.chain.security.jwt.token.json.JsonWebAuthenticationToken;
import inc.yukawa.chain.security.jwt.token.json.JsonWebTokenFactory;
import inc.yukawa.chain.security.jwt.token.json.JwtAuthenticationProvider;

import java.util.Arrays;
import java.util.Map;

import org.springframework.security.authentication.UsernamePasswordAuthenticationToken;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.authority.AuthorityUtils;

public class TokenExample {

    /**
     * Expects a user name, an organisation id and at least one role; e.g. alice org-1 ROLE_USER
     * ROLE_ADMIN makes alice a user of org-1 with two authorities.
     */
    public static void main(String[] args) {
        if (args.length < 3) {
            System.err.println("usage: TokenExample <user> <orgId> <role> [<role> ...]");
            System.exit(1);
        }
        // The application's own settings: the library has no signing key of its own.
        JwtSettings settings = new JwtSettings();
        // The key has to be set before the factory is built, since a factory built from settings
        // without one throws.
        settings.setSigningKey("SomeRatherStrongDummySecretKeyForSigningPurposes");
        // null gives the factory no revoker, so its revocation calls pass straight through.
        JsonWebTokenFactory factory = new JsonWebTokenFactory(settings, null);
        UsernamePasswordAuthenticationToken user = UsernamePasswordAuthenticationToken.authenticated(args[0], null,
                AuthorityUtils.createAuthorityList(Arrays.copyOfRange(args, 2, args.length)));
        // The orgId detail is written into the token and comes back in the authenticated result's
        // details.
        user.setDetails(Map.of("orgId", args[1]));

        String accessToken = factory.createAccessToken(user).getToken();
        // The provider parses and verifies the raw token and returns an authentication whose
        // principal is the token's subject.
        Authentication auth = new JwtAuthenticationProvider(factory)
                .authenticate(new JsonWebAuthenticationToken(accessToken));
        System.out.println("principal:   " + auth.getPrincipal());
        System.out.println("authorities: " + auth.getAuthorities());
        System.out.println("details:     " + auth.getDetails());

        String refreshToken = factory.createRefreshToken(user).getToken();
        // block() waits for the Mono; an access token passed here would end in
        // InsufficientAuthenticationException instead.
        AccessToken refresh = factory.validateRefreshTokenAsync(refreshToken).block();
        System.out.println("refresh token subject: " + refresh.getSubject());
    }
}
