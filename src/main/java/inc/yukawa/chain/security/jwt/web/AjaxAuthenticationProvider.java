/*
 * Checks a username and password against a UserDetailsService and a PasswordEncoder and returns an
 * authenticated token. authenticate loads the user, compares the password, checks the account
 * status and requires a non-null authority collection. It throws an AuthenticationException
 * subtype at the first step that fails. supports limits the provider to
 * UsernamePasswordAuthenticationToken and its subclasses.
 */
package inc.yukawa.chain.security.jwt.web;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.security.authentication.AccountStatusUserDetailsChecker;
import org.springframework.security.authentication.AuthenticationProvider;
import org.springframework.security.authentication.BadCredentialsException;
import org.springframework.security.authentication.InsufficientAuthenticationException;
import org.springframework.security.authentication.UsernamePasswordAuthenticationToken;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.AuthenticationException;
import org.springframework.security.core.userdetails.UserDetails;
import org.springframework.security.core.userdetails.UserDetailsService;
import org.springframework.security.core.userdetails.UsernameNotFoundException;
import org.springframework.security.crypto.password.PasswordEncoder;
import org.springframework.stereotype.Component;
import org.springframework.util.Assert;

@Component
public class AjaxAuthenticationProvider implements AuthenticationProvider {
    private static final Logger log = LoggerFactory.getLogger(AjaxAuthenticationProvider.class);

    private final PasswordEncoder encoder;
    private final UserDetailsService userService;

    @Autowired
    public AjaxAuthenticationProvider(final UserDetailsService userService, final PasswordEncoder encoder) {
        this.userService = userService;
        this.encoder = encoder;
        log.debug("init userService = {}", userService);
    }

    @Override
    public Authentication authenticate(Authentication authentication) throws AuthenticationException {
        log.trace("Authenticate: {}", authentication);
        Assert.notNull(authentication, "No authentication data provided");

        // Principal and credentials must be Strings; other types throw ClassCastException.
        String username = (String) authentication.getPrincipal();
        String password = (String) authentication.getCredentials();

        UserDetails user;
        try {
            user = userService.loadUserByUsername(username);
        } catch (UsernameNotFoundException e) {
            user = null;
        }

        if (user == null) {
            log.trace("authenticate: access denied for {} - user not found", username);
            throw new BadCredentialsException("Authentication Failed. Username or Password not valid.");
        }

        // The raw password from the request is compared with the stored encoded password.
        if (!encoder.matches(password, user.getPassword())) {
            log.trace("authenticate: access denied for {} - incorrect password", username);
            throw new BadCredentialsException("Authentication Failed. Username or Password not valid.");
        }

        // A disabled, locked or expired account is refused even with its right password.
        new AccountStatusUserDetailsChecker().check(user);

        // Only null is refused; an empty authority collection passes.
        if (user.getAuthorities() == null) {
            log.trace("authenticate: access denied for {} - no roles", username);
            throw new InsufficientAuthenticationException("User has no roles assigned");
        }

        // The constructor that takes authorities marks the token authenticated; the principal is
        // the username string, not the UserDetails, and the credentials are null.
        return new UsernamePasswordAuthenticationToken(user.getUsername(), null, user.getAuthorities());
    }

    @Override
    public boolean supports(Class<?> authentication) {
        return (UsernamePasswordAuthenticationToken.class.isAssignableFrom(authentication));
    }
}
