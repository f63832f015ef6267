/*
 * Gives subclasses a WebFlux security setup that disables CSRF protection and permits every
 * request path without authentication.
 */
package inc.yukawa.chain.security.jwt.config;

import org.springframework.security.config.web.server.ServerHttpSecurity;

public abstract class WebFluxSecurityOpen {

    protected ServerHttpSecurity configureOpen(ServerHttpSecurity http) {
        return http
                .csrf(csrf -> csrf.disable())
                .authorizeExchange(exchanges -> exchanges.pathMatchers("/**").permitAll());
    }


}
