/*
 * Exposes a Spring Authentication through the ChainPrincipal interface. Each accessor goes through
 * getAuthentication, which throws NullPointerException when no authentication was given.
 * Organisation values are read from the details, cast to Map<String, Object>. getName and toString
 * catch that failure instead of passing it on.
 */
package inc.yukawa.chain.security.jwt.util;

import inc.yukawa.chain.security.principal.ChainPrincipal;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.springframework.security.core.Authentication;
import org.springframework.security.core.GrantedAuthority;
import org.springframework.security.core.authority.SimpleGrantedAuthority;

public class ChainSpringPrincipal implements ChainPrincipal {
    private final Authentication authentication;

    public ChainSpringPrincipal(Authentication authentication) {
        this.authentication = authentication;
    }

    protected Authentication getAuthentication() {
        if (authentication == null) {
            throw new NullPointerException(getClass().getSimpleName() + ".authentication");
        }
        return authentication;
    }

    @Override
    public String getUserId() {
        // The user id is the authentication name, so it is null when no authentication was given.
        return getName();
    }

    @Override
    public boolean inGroup(String group) {
        throw new UnsupportedOperationException(".inGroup not implemented");
    }

    @Override
    public boolean inOrg(String orgId) {
        // Throws NullPointerException for a null orgId, and gives false when the details hold no
        // orgId.
        return orgId.equals(getOrgId());
    }

    @Override
    public String getOrgId() {
        return (String) getDetails().get("orgId");
    }

    public List<String> getOrgIds() {
        // Uses the fixed key "organisationIds", not a key configured in AuthContextHelper.
        return (List<String>) getDetail("organisationIds");
    }

    public Object getDetail(String key) {
        return getDetails().get(key);
    }

    private Map<String, Object> getDetails() {
        return (Map<String, Object>) getAuthentication().getDetails();
    }

    @Override
    public boolean inLocale(String locale) {
        return false;
    }

    @Override
    public String getName() {
        try {
            return getAuthentication().getName();
        } catch (Throwable e) {
            return null;
        }
    }

    @Override
    public String getLang() {
        // Always returns the fixed code "de", whatever the authentication holds.
        return "de";
    }

    @Override
    public boolean inRole(String role) {
        // Matches by equality with a SimpleGrantedAuthority of exactly that name.
        return getAuthentication().getAuthorities().contains(new SimpleGrantedAuthority(role));
    }

    @Override
    public List<String> getRoles() {
        return getAuthentication().getAuthorities().stream().map(GrantedAuthority::getAuthority).collect(Collectors.toList());
    }

    @Override
    public String toString() {
        try {
            final Authentication auth = getAuthentication();
            return "ChainSpringPrincipal{" +
                    getUserId() +
                    ", " + auth.getAuthorities() +
                    '}';
        } catch (Exception e) {
            return "ChainSpringPrincipal{?" + e.getMessage() + "?}";
        }
    }
}
