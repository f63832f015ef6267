/*
 * Authenticates bearer tokens reactively. The incoming Authentication's credentials are read as a
 * token string and parsed by TokenReader into an AccessToken. The result becomes a
 * UsernamePasswordAuthenticationToken carrying the subject, the token, the roles as authorities
 * and the token details. A second variant parses synchronously, builds a
 * JsonWebAuthenticationToken instead, and turns any failure into an empty result.
 */
package inc.yukawa.chain.security.jwt.flux;

import inc.yukawa.chain.security.domain.AccessToken;
import inc.yukawa.chain.security.jwt.token.json.JsonWebAuthenticationToken;
import inc.yukawa.chain.security.service.TokenReader;

import jakarta.annotation.PostConstruct;

import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.security.authentication.ReactiveAuthenticationManager;
import org.springframework.security.authentication.UsernamePasswordAuthenticationToken;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.GrantedAuthority;
import org.springframework.security.core.authority.SimpleGrantedAuthority;

import reactor.core.publisher.Mono;

public class JwtFluxAuthenticationManager implements ReactiveAuthenticationManager {
    private static final Logger log = LoggerFactory.getLogger(JwtFluxAuthenticationManager.class);

    private final TokenReader tokenReader;

    public JwtFluxAuthenticationManager(TokenReader tokenReader) {
        this.tokenReader = tokenReader;
    }

    /**
     * Fails startup with a NullPointerException naming the field when no TokenReader was supplied;
     * it only runs if a container processes PostConstruct.
     */
    @PostConstruct
    public void init() {
        log.debug("init: tokenReader {}", tokenReader);
        Objects.requireNonNull(tokenReader, this.getClass().getSimpleName() + ".tokenReader");
    }


    /**
     * Authenticate the given token.
     */
    @Override
    public Mono<Authentication> authenticate(Authentication authentication) {
        log.trace("authenticate: authentication = {}", authentication);
        // A null credential throws inside map, and the exception reaches subscribers as an error
        // signal.
        return Mono.just(authentication)
                .map(a -> authentication.getCredentials().toString())
                .flatMap(t -> tokenReader.parseTokenAsync(t))
                .map(access -> {
                    log.trace("authenticate: access {}", access);
                    String username = access.getSubject();
                    List<String> roles = access.getRoles();
                    // Null roles give an empty authority list instead of a NullPointerException.
                    // For example, roles [ADMIN, USER] become two SimpleGrantedAuthority entries.
                    List<GrantedAuthority> authorities = roles != null ? roles.stream()
                            .map(SimpleGrantedAuthority::new)
                            .collect(Collectors.toList()) : Collections.emptyList();
                    // The three-argument constructor marks the token as authenticated. Its
                    // credentials come from access.getToken(), not directly from the input string.
                    UsernamePasswordAuthenticationToken auth = new UsernamePasswordAuthenticationToken(
                            username,
                            access.getToken(),
                            authorities);
                    auth.setDetails(access.getDetails());
                    log.debug("auth: {} {} {}", auth.getName(), auth.getAuthorities(), auth.getDetails());
                    return auth;
                });
    }


    /**
     * Differs from authenticate in three ways: it calls parseToken synchronously, it catches every
     * exception, and it builds a different token type. An invalid token or null roles therefore
     * yield an empty Mono instead of an error.
     */
    public Mono<Authentication> authenticate_OLD(Authentication authentication) {
        log.debug("authenticate: authentication = {}", authentication);
        String authToken = authentication.getCredentials().toString();
        try {
            AccessToken access = tokenReader.parseToken(authToken);
            log.debug("authenticate_OLD: access {}", access);
            String username = access.getSubject();
            List<GrantedAuthority> authorities = access.getRoles().stream()
                    .map(SimpleGrantedAuthority::new).collect(Collectors.toList());
            JsonWebAuthenticationToken auth = new JsonWebAuthenticationToken(
                    username,
                    authToken,
                    access.getDetails(),
                    authorities);
            log.debug("authenticate: {}", auth);
            return Mono.just(auth);
        } catch (Exception e) {
            // Logs only the exception type, the authentication name and the message, without the
            // stack trace.
            log.debug(e.getClass().getSimpleName() + " authenticating "
                    + authentication.getName() + " token : " + e.getMessage());
            return Mono.empty();
        }
    }
}
