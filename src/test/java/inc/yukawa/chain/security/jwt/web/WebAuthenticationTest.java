/*
 * Tests that AjaxAuthenticationProvider logs users in against an in-memory store of BCrypt-hashed
 * passwords, and that RestAuthenticationEntryPoint answers with HTTP 401. Each test builds an
 * unauthenticated username/password token through login and passes it to authenticate, then checks
 * the returned authentication or the exception type. JUnit makes a new instance for each test, so
 * the encoder and provider fields are rebuilt each time. The shared store holds alice, who is
 * enabled, and dave, who is disabled; both have the password "secret".
 */
package inc.yukawa.chain.security.jwt.web;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Collection;

import org.junit.jupiter.api.Test;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.security.authentication.BadCredentialsException;
import org.springframework.security.authentication.DisabledException;
import org.springframework.security.authentication.InsufficientAuthenticationException;
import org.springframework.security.authentication.UsernamePasswordAuthenticationToken;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.GrantedAuthority;
import org.springframework.security.core.userdetails.User;
import org.springframework.security.core.userdetails.UserDetails;
import org.springframework.security.crypto.bcrypt.BCryptPasswordEncoder;
import org.springframework.security.crypto.password.PasswordEncoder;
import org.springframework.security.provisioning.InMemoryUserDetailsManager;

class WebAuthenticationTest {

    /**
     * Strength 4 is the lowest cost BCrypt accepts, which keeps the hashing in these tests quick.
     */
    private final PasswordEncoder encoder = new BCryptPasswordEncoder(4);

    /**
     * The same encoder hashes the stored passwords and is handed to the provider, so the provider
     * checks logins against hashes that this encoder made.
     */
    private final AjaxAuthenticationProvider provider = new AjaxAuthenticationProvider(new InMemoryUserDetailsManager(
            User.withUsername("alice").password(encoder.encode("secret")).roles("USER").build(),
            User.withUsername("dave").password(encoder.encode("secret")).roles("USER").disabled(true).build()), encoder);

    private static UsernamePasswordAuthenticationToken login(String user, String password) {
        return UsernamePasswordAuthenticationToken.unauthenticated(user, password);
    }

    @Test
    void logsInWithUserNameAndPassword() {
        Authentication auth = provider.authenticate(login("alice", "secret"));

        assertTrue(auth.isAuthenticated());
        assertEquals("alice", auth.getName());
        assertEquals("ROLE_USER", auth.getAuthorities().iterator().next().getAuthority());
        // The password must be cleared from the returned authentication after a successful login.
        assertNull(auth.getCredentials());
    }

    @Test
    void unknownUserAndWrongPasswordFailAlike() {
        BadCredentialsException unknown = assertThrows(BadCredentialsException.class,
                () -> provider.authenticate(login("bob", "secret")));
        BadCredentialsException wrong = assertThrows(BadCredentialsException.class,
                () -> provider.authenticate(login("alice", "wrong")));
        // Equal messages mean a caller cannot tell a missing user from a wrong password.
        assertEquals(wrong.getMessage(), unknown.getMessage());
    }

    @Test
    void disabledAccountIsRefusedWithItsRightPassword() {
        // Dave gives his correct password, so the refusal can only come from the disabled account.
        assertThrows(DisabledException.class, () -> provider.authenticate(login("dave", "secret")));
    }

    @Test
    void userWithoutAuthoritiesIsRefused() {
        // Null authorities are the only thing set; the account-status checks keep the interface
        // defaults.
        UserDetails noRoles = new UserDetails() {
            @Override
            public Collection<? extends GrantedAuthority> getAuthorities() {
                return null;
            }

            @Override
            public String getPassword() {
                // A new hash with a fresh salt is made on each call, and it still matches
                // "secret".
                return encoder.encode("secret");
            }

            @Override
            public String getUsername() {
                return "carol";
            }
        };
        // The lambda serves as the user lookup and returns carol for any name it is given.
        AjaxAuthenticationProvider carolOnly = new AjaxAuthenticationProvider(name -> noRoles, encoder);

        assertThrows(InsufficientAuthenticationException.class,
                () -> carolOnly.authenticate(login("carol", "secret")));
    }

    @Test
    void restEntryPointAnswers401() throws Exception {
        MockHttpServletResponse response = new MockHttpServletResponse();
        // An empty mock request is enough, because only the status on the response is checked.
        new RestAuthenticationEntryPoint().commence(new MockHttpServletRequest(), response,
                new BadCredentialsException("no"));
        assertEquals(401, response.getStatus());
    }
}
