/*
 * Loads security contexts from mock WebFlux exchanges through several
 * ServerSecurityContextRepository implementations. One authenticates a JWT taken from the
 * Authorization header or from an AccessToken cookie, via JwtFluxAuthenticationManager and
 * JsonWebTokenFactory. Two trust a request header that names the user, and a compound repository
 * asks its members in order. The load helper reduces each context to its Authentication, so an
 * empty result means no context and an error means the request is refused.
 */
package inc.yukawa.chain.security.jwt.flux;

import static org.junit.jupiter.api.Assertions.assertEquals;

import inc.yukawa.chain.security.jwt.config.JwtSettings;
import inc.yukawa.chain.security.jwt.token.json.JsonWebTokenFactory;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.springframework.http.HttpCookie;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpStatus;
import org.springframework.mock.http.server.reactive.MockServerHttpRequest;
import org.springframework.mock.web.server.MockServerWebExchange;
import org.springframework.security.authentication.UsernamePasswordAuthenticationToken;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.authority.AuthorityUtils;
import org.springframework.security.core.context.SecurityContext;
import org.springframework.security.web.server.context.ServerSecurityContextRepository;
import org.springframework.web.server.ResponseStatusException;

import reactor.core.publisher.Mono;
import reactor.test.StepVerifier;

class SecurityContextRepositoryTest {

    /**
     * The same factory signs aliceToken() and, through the manager, verifies what the repository
     * reads, so both sides share one key.
     */
    private final JsonWebTokenFactory factory = new JsonWebTokenFactory(new JwtSettings() {{
        setSigningKey("TestRatherStrongSecretKeyForSigningTestTokens");
    }}, null);

    private final JwtFluxSecurityContextRepository jwtRepository =
            new JwtFluxSecurityContextRepository(new JwtFluxAuthenticationManager(factory));

    /**
     * Each call creates a fresh token for alice with ROLE_USER and orgId org-1 in its details.
     */
    private String aliceToken() {
        UsernamePasswordAuthenticationToken auth = new UsernamePasswordAuthenticationToken("alice", null,
                AuthorityUtils.createAuthorityList("ROLE_USER"));
        auth.setDetails(Map.of("orgId", "org-1"));
        return factory.createAccessToken(auth).getToken();
    }

    private static Mono<Authentication> load(ServerSecurityContextRepository repo,
                                             MockServerHttpRequest.BaseBuilder<?> request) {
        // An empty Mono from load stays empty after map, which the no-context cases check with
        // verifyComplete.
        return repo.load(MockServerWebExchange.from(request)).map(SecurityContext::getAuthentication);
    }

    @Test
    void bearerTokenAuthenticatesTheRequest() {
        MockServerHttpRequest.BaseBuilder<?> request = MockServerHttpRequest.get("/")
                .header(HttpHeaders.AUTHORIZATION, "Bearer " + aliceToken());

        StepVerifier.create(load(jwtRepository, request))
                .assertNext(auth -> {
                    assertEquals("alice", auth.getName());
                    // Authorities are compared as a list built from a set; with a single role the
                    // order can't differ.
                    assertEquals(List.of("ROLE_USER"), AuthorityUtils.authorityListToSet(auth.getAuthorities())
                            .stream().toList());
                    // The details map written into the token comes back as the authentication's
                    // details.
                    assertEquals(Map.of("orgId", "org-1"), auth.getDetails());
                })
                .verifyComplete();
    }

    @Test
    void tokenIsTakenFromTheCookieWhenNoBearerHeader() {
        // A Basic header is not a bearer token, so the repository falls back to the AccessToken
        // cookie.
        MockServerHttpRequest.BaseBuilder<?> request = MockServerHttpRequest.get("/")
                .header(HttpHeaders.AUTHORIZATION, "Basic YWxpY2U6c2VjcmV0")
                .cookie(new HttpCookie("AccessToken", aliceToken()));

        StepVerifier.create(load(jwtRepository, request).map(Authentication::getName))
                .expectNext("alice").verifyComplete();
    }

    @Test
    void missingTokenGivesNoContextAndBadTokenGives401() {
        // With neither a header nor a cookie the load completes empty, without an error.
        StepVerifier.create(load(jwtRepository, MockServerHttpRequest.get("/"))).verifyComplete();

        // A bearer string that doesn't parse is not skipped; it ends in a ResponseStatusException
        // carrying 401.
        StepVerifier.create(load(jwtRepository, MockServerHttpRequest.get("/")
                        .header(HttpHeaders.AUTHORIZATION, "Bearer garbage")))
                .expectErrorSatisfies(e -> assertEquals(HttpStatus.UNAUTHORIZED,
                        ((ResponseStatusException) e).getStatusCode()))
                .verify();
    }

    @Test
    void headerNamesThePreAuthenticatedUser() {
        // The x-user header value becomes the principal, and ROLE_SERVICE its authority.
        HttpHeaderPreAuthSecurityContextRepository repo =
                new HttpHeaderPreAuthSecurityContextRepository("x-user", "ROLE_SERVICE");

        StepVerifier.create(load(repo, MockServerHttpRequest.get("/").header("x-user", "bob")))
                .assertNext(auth -> {
                    assertEquals("bob", auth.getPrincipal());
                    assertEquals("ROLE_SERVICE", auth.getAuthorities().iterator().next().getAuthority());
                })
                .verifyComplete();
        // An empty header value counts as absent and gives no context.
        StepVerifier.create(load(repo, MockServerHttpRequest.get("/").header("x-user", ""))).verifyComplete();
    }

    @Test
    void subjectDnGivesTheCommonName() {
        SubjectDnFromHttpHeaderPreAuthSecurityContextRepository repo =
                new SubjectDnFromHttpHeaderPreAuthSecurityContextRepository(new String[] {"ROLE_SERVICE"});
        // The repository's own default name for the header carrying the client certificate subject
        // DN.
        String header = SubjectDnFromHttpHeaderPreAuthSecurityContextRepository.DEFAULT_SSL_CLIENT_SUBJECT_DN;

        // The name is taken from the DN's CN part, so a DN with CN=billing gives billing.
        StepVerifier.create(load(repo, MockServerHttpRequest.get("/").header(header, "CN=billing,O=Yukawa,C=CH"))
                        .map(Authentication::getName))
                .expectNext("billing").verifyComplete();
        // A value that isn't a DN, or a DN with no CN, gives no context rather than an error.
        StepVerifier.create(load(repo, MockServerHttpRequest.get("/").header(header, "no dn"))).verifyComplete();
        StepVerifier.create(load(repo, MockServerHttpRequest.get("/").header(header, "O=Yukawa"))).verifyComplete();
    }

    @Test
    void firstRepositoryThatLoadsWins() {
        // Members are asked in this order: the x-user header, the JWT repository, then the x-other
        // header.
        CompoundSecurityContextRepository repo = new CompoundSecurityContextRepository(
                new HttpHeaderPreAuthSecurityContextRepository("x-user"), jwtRepository,
                new HttpHeaderPreAuthSecurityContextRepository("x-other"));

        // There is no x-user header, so the bearer token wins over the later x-other value carol.
        StepVerifier.create(load(repo, MockServerHttpRequest.get("/")
                        .header(HttpHeaders.AUTHORIZATION, "Bearer " + aliceToken())
                        .header("x-other", "carol"))
                        .map(Authentication::getName))
                .expectNext("alice").verifyComplete();
        // x-user comes first, so bob wins over both the JWT repository and x-other.
        StepVerifier.create(load(repo, MockServerHttpRequest.get("/")
                        .header("x-user", "bob")
                        .header("x-other", "carol"))
                        .map(Authentication::getName))
                .expectNext("bob").verifyComplete();
    }
}
