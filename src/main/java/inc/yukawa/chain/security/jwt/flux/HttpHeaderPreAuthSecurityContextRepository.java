/*
 * Builds a pre-authenticated security context from one request header and gives the principal a
 * fixed set of authorities chosen at construction. load takes the header's first value, skips it
 * when blank, and derives the principal name through principalFromHeader. It then wraps that name
 * in a PreAuthenticatedAuthenticationToken. Subclasses override principalFromHeader to change how
 * the name is read from the header.
 */
package inc.yukawa.chain.security.jwt.flux;

import java.util.ArrayList;
import java.util.List;

import org.springframework.security.core.GrantedAuthority;
import org.springframework.security.core.authority.AuthorityUtils;
import org.springframework.security.core.context.SecurityContext;
import org.springframework.security.core.context.SecurityContextImpl;
import org.springframework.security.web.authentication.preauth.PreAuthenticatedAuthenticationToken;
import org.springframework.security.web.server.context.ServerSecurityContextRepository;
import org.springframework.util.StringUtils;
import org.springframework.web.server.ServerWebExchange;

import reactor.core.publisher.Mono;

public class HttpHeaderPreAuthSecurityContextRepository implements ServerSecurityContextRepository {

    private final String headerName;

    private final List<GrantedAuthority> grantedAuthorities;

    /**
     * @param headerName the name of the header containing the principal
     * @param grantedAuthorities authority strings to be added to user's authorities
     */
    public HttpHeaderPreAuthSecurityContextRepository(String headerName, String... grantedAuthorities) {
        this.headerName = headerName;
        // Converted once into GrantedAuthority objects; each loaded token receives its own
        // ArrayList copy of them.
        this.grantedAuthorities = AuthorityUtils.createAuthorityList(grantedAuthorities);
    }

    /**
     * Completes empty without storing anything, so the context is rebuilt from the header on every
     * request.
     */
    @Override
    public Mono<Void> save(ServerWebExchange serverWebExchange, SecurityContext securityContext) {
        //unsupported
        return Mono.empty();
    }

    @Override
    public Mono<SecurityContext> load(ServerWebExchange serverWebExchange) {
        // zipWhen drops the request when principalFromHeader completes empty. The derived name is
        // used as both principal and credentials, so a header value alice gives a token whose
        // principal and credentials are both alice.
        return Mono.justOrEmpty(serverWebExchange.getRequest().getHeaders().getFirst(headerName))
                .filter(StringUtils::hasText)
                .zipWhen(this::principalFromHeader)
                .map(t -> new PreAuthenticatedAuthenticationToken(
                        t.getT2(), t.getT2(), new ArrayList<>(grantedAuthorities)))
                .map(authToken -> new SecurityContextImpl(authToken));
    }

    /**
     * By default the header value is used unchanged; an override that returns an empty Mono leaves
     * the request without a context.
     */
    protected Mono<String> principalFromHeader(String headerValue) {
        return Mono.just(headerValue);
    }
}
