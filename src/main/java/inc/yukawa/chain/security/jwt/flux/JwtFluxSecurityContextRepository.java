/*
 * Loads a per-request security context from a JWT, taken either from an Authorization bearer
 * header or from the AccessToken cookie. The token string is wrapped in a
 * JsonWebAuthenticationToken, authenticated through the injected ReactiveAuthenticationManager,
 * and a success becomes a SecurityContextImpl. Authentication failures turn into HTTP 401
 * responses, while requests with no token get an empty result. Saving contexts is not supported.
 */
package inc.yukawa.chain.security.jwt.flux;

import inc.yukawa.chain.security.jwt.token.json.JsonWebAuthenticationToken;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.HttpCookie;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpStatus;
import org.springframework.http.server.reactive.ServerHttpRequest;
import org.springframework.security.authentication.ReactiveAuthenticationManager;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.AuthenticationException;
import org.springframework.security.core.context.SecurityContext;
import org.springframework.security.core.context.SecurityContextImpl;
import org.springframework.security.web.server.context.ServerSecurityContextRepository;
import org.springframework.web.server.ResponseStatusException;
import org.springframework.web.server.ServerWebExchange;

import reactor.core.publisher.Mono;

public class JwtFluxSecurityContextRepository implements ServerSecurityContextRepository {
    private static final Logger log = LoggerFactory.getLogger(JwtFluxSecurityContextRepository.class);

    private final ReactiveAuthenticationManager authenticationManager;

    /**
     * Both names are fixed; subclasses can change where the token comes from only by overriding
     * extractToken.
     */
    private final String headerName = HttpHeaders.AUTHORIZATION;

    private final String cookieName = "AccessToken";


    public JwtFluxSecurityContextRepository(ReactiveAuthenticationManager authenticationManager) {
        this.authenticationManager = authenticationManager;
    }

    @Override
    public Mono<Void> save(ServerWebExchange swe, SecurityContext context) {
        log.debug("save: {}", swe.getRequest().getPath());
        // Throws synchronously instead of returning an error Mono, so a caller fails at the moment
        // it invokes save.
        throw new UnsupportedOperationException("JwtFluxSecurityContextRepository.save not implemented");
    }

    @Override
    public Mono<SecurityContext> load(ServerWebExchange swe) {
        final ServerHttpRequest request = swe.getRequest();
        log.debug("load: {} {}", request.getMethod(), request.getPath());
        final String authToken = extractToken(request);
        if (authToken != null) {
            Authentication auth = new JsonWebAuthenticationToken(authToken);
            // Only AuthenticationException is mapped to 401. Other errors, and an empty result
            // from the manager, pass through unchanged.
            return authenticationManager.authenticate(auth)
                    .map(a -> (SecurityContext) new SecurityContextImpl(a))
                    .onErrorMap(e -> e instanceof AuthenticationException,
                            e -> new ResponseStatusException(HttpStatus.UNAUTHORIZED, e.getMessage(), e));
        } else {
            return Mono.empty();
        }
    }

    protected String extractToken(ServerHttpRequest request) {
        // first we try to get the token from the http-header (in case of available)
        if (headerName != null && request.getHeaders().containsKey(headerName)) {
            log.trace("Extract Token: header = {}", headerName);
            // Only the first Authorization value is examined.
            String authHeader = request.getHeaders().getFirst(headerName);
            if (authHeader != null && authHeader.startsWith("Bearer ")) {
                // Strips the 7-character Bearer prefix, so Bearer abc.def.ghi gives abc.def.ghi.
                // The prefix match is case-sensitive; any other scheme or casing falls through to
                // the cookie lookup.
                return authHeader.substring(7, authHeader.length());
            }
        }
        // if we didn't find the token in the http-header we try to find it in the cookie (again in case of available)
        if (cookieName != null && request.getCookies().containsKey(cookieName)) {
            HttpCookie cookie = request.getCookies().getFirst(cookieName);
            log.trace("Extract Token: cookie {}", cookieName);
            if (cookie != null) {
                return cookie.getValue();
            }
        }
        // A null return makes load complete empty without calling the manager.
        return null;
    }


}
