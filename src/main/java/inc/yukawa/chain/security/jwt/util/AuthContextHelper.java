/*
 * Reads the current caller's identity from the reactive security context and applies it to domain
 * objects. The Mono methods take the Authentication from ReactiveSecurityContextHolder and pass it
 * to the *From methods, which read values out of the details map: userId, orgId, an
 * organisation-id list and a list of group contexts converted with Jackson. callerScopeFor checks
 * an object's orgId against the caller's and fills it in, and the with* methods stamp change
 * records with the principal name. With no security context the Mono methods complete empty,
 * except hasRole and isAdmin, which yield false.
 */
package inc.yukawa.chain.security.jwt.util;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import inc.yukawa.chain.base.core.domain.change.Change;
import inc.yukawa.chain.base.core.domain.change.Changed;
import inc.yukawa.chain.base.core.domain.change.Created;
import inc.yukawa.chain.base.core.domain.entity.EntityFilter;
import inc.yukawa.chain.base.core.domain.organization.Organized;
import inc.yukawa.chain.security.domain.GroupContext;
import inc.yukawa.chain.security.principal.AuthContext;
import inc.yukawa.chain.security.principal.ChainPrincipal;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Supplier;

import org.springframework.security.access.AccessDeniedException;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.GrantedAuthority;
import org.springframework.security.core.context.ReactiveSecurityContextHolder;
import org.springframework.security.core.context.SecurityContext;

import reactor.core.publisher.Flux;
import reactor.core.publisher.Mono;

public class AuthContextHelper implements AuthContext<Authentication, GrantedAuthority> {
    /**
     * A setter that ignores its argument, usable with callerScopeFor to check scope without
     * writing an orgId back.
     */
    public static final Consumer<String> NOOP = t -> {
    };

    protected String groupsKey;
    /**
     * Details-map key for the caller's organisation ids, read by authOrganisationIdsFrom and
     * fluxOrganisationIdsFrom.
     */
    protected String organisationIdsKey;
    /**
     * Details-map key whose value groupContextsFrom converts to a list of GroupContext.
     */
    protected String groupContextsKey;

    public AuthContextHelper() {
        this("groupContexts", "organisationIds", "groupContexts");
    }

    /**
     * Leaves groupContextsKey null, so groupContextsFrom looks up a null key.
     */
    public AuthContextHelper(String groupsKey, String organisationIdsKey) {
        this.groupsKey = groupsKey;
        this.organisationIdsKey = organisationIdsKey;
    }

    public AuthContextHelper(String groupsKey, String organisationIdsKey, String groupContextsKey) {
        this.groupsKey = groupsKey;
        this.organisationIdsKey = organisationIdsKey;
        this.groupContextsKey = groupContextsKey;
    }

    /**
     * Completes empty when the subscriber's context carries no security context.
     */
    public Mono<Authentication> auth() {
        return ReactiveSecurityContextHolder.getContext().map(SecurityContext::getAuthentication);
    }

    public Mono<String> authPrincipal() {
        // Assumes the principal is a String; any other principal type fails the Mono with
        // ClassCastException.
        return auth().map(a -> (String) a.getPrincipal());
    }

    public Mono<String> authUserId() {
        // justOrEmpty turns a missing userId into an empty Mono, because a map step cannot emit
        // null.
        return auth().flatMap(a -> Mono.justOrEmpty(authUserIdFrom(a)));
    }

    public Mono<Map<String, Object>> authDetails() {
        return auth().map(this::authDetailsFrom);
    }

    public Mono<Set<String>> authUserGroups() {
        return auth().map(this::authUserGroupsFrom);
    }

    public Mono<String> authOrganisationId() {
        return auth().flatMap(a -> Mono.justOrEmpty(authOrganisationIdFrom(a)));
    }

    @Override
    public Map<String, Object> authDetailsFrom(Authentication auth) {
        // The details are cast to a map without a check; when there are no details, a new empty
        // map is returned, so every lookup on it yields null.
        return auth.getDetails() != null ? (Map<String, Object>) auth.getDetails() : new HashMap<>();
    }

    @Override
    public Set<String> authUserGroupsFrom(Authentication auth) {
        // Groups come only from the group context whose orgId equals the caller's current orgId;
        // no match, or a match with null groups, gives an empty set.
        GroupContext g = groupContextForOrg(auth);
        Set<String> groups = g != null ? g.getGroups() : Collections.emptySet();
        return groups != null ? groups : Collections.emptySet();
    }

    public List<GroupContext> groupContextsFrom(Authentication auth) {
        // A missing key makes convertValue return null, which becomes an empty list below.
        ObjectMapper mapper = new ObjectMapper();
        List<GroupContext> groupContexts = mapper.convertValue(
                authDetailsFrom(auth).get(groupContextsKey),
                new TypeReference<List<GroupContext>>() {
                });
        return groupContexts != null ? groupContexts : Collections.emptyList();
    }

    public GroupContext groupContextForOrg(Authentication auth) {
        // Returns the first context whose orgId equals the caller's orgId, or null when none
        // matches.
        return groupContextsFrom(auth).stream().filter(ctx -> ctx.getOrgId().equals(authOrganisationIdFrom(auth))).findFirst().orElse(null);
    }

    @Override
    public List<String> authOrganisationIdsFrom(Authentication auth) {
        // Returns a copy, so callers can change it without touching the details; an absent key
        // gives null here, whereas fluxOrganisationIdsFrom gives an empty Flux.
        List<String> organizationIds = (List<String>) authDetailsFrom(auth).get(organisationIdsKey);
        return organizationIds != null ? new ArrayList<>(organizationIds) : null;
    }

    @Override
    public Flux<String> fluxOrganisationIdsFrom(Authentication auth) {
        List<String> organizationIds = (List<String>) authDetailsFrom(auth).get(organisationIdsKey);
        return organizationIds != null ? Flux.fromIterable(organizationIds) : Flux.empty();
    }

    @Override
    public String authUserIdFrom(Authentication auth) {
        return (String) authDetailsFrom(auth).get("userId");
    }

    @Override
    public String authOrganisationIdFrom(Authentication auth) {
        return (String) authDetailsFrom(auth).get("orgId");
    }

    /**
     * Admins always pass, and their orgId is filled only when obj has none and the caller has one.
     * Everyone else needs an orgId, and obj's orgId must be null or equal to it; then it is set to
     * the caller's. Example: caller "A" and obj null gives "A"; caller "A" and obj "B" gives
     * AccessDeniedException; an admin with obj "B" keeps "B".
     */
    public <T> Mono<T> callerScopeFor(final T obj, Supplier<String> orgIdSupplier, Consumer<String> orgIdSetter) {
        return auth()
                .flatMap(a -> {
                    String orgId = orgIdSupplier.get();
                    String callerOrgId = authOrganisationIdFrom(a);
                    // The admin test uses isAdmin(GrantedAuthority), which ignores case.
                    if (a.getAuthorities().stream().anyMatch(this::isAdmin)) {
                        if (orgId == null && callerOrgId != null) {
                            orgIdSetter.accept(callerOrgId);
                        }
                        return Mono.just(obj);
                    } else {
                        if (callerOrgId != null && (orgId == null || callerOrgId.equals(orgId))) {
                            orgIdSetter.accept(callerOrgId);
                            return Mono.just(obj);
                        } else {
                            // The message shows the object's orgId, which prints as null when the
                            // rejection comes from the caller having no orgId.
                            return Mono.error(new AccessDeniedException("orgId='" + orgId + "' not in caller scope"));
                        }
                    }
                });
    }

    public <T> Mono<T> callerScopeFor(final T obj, Function<T, String> orgIdExtractor, Consumer<String> orgIdSetter) {
        // The extractor runs inside flatMap, so it reads obj as it is when the Mono is subscribed.
        return callerScopeFor(obj, () -> orgIdExtractor.apply(obj), orgIdSetter);
    }

    public <O extends Organized> Mono<O> callerScopeFor(final O obj) {
        return callerScopeFor(obj, obj::getOrgId, obj::setOrgId);
    }

    public <F extends EntityFilter> Mono<F> callerScopeForFilter(final F filter) {
        return callerScopeFor(filter,
                filter::getOrgId,
                filter::setOrgId);
    }

    public <T extends Changed> Mono<T> withChanged(T obj) {
        // With no authenticated caller the Mono completes empty and obj is left unchanged.
        return authPrincipal().map(p -> {
            obj.setChange(new Change(p, new Date()));
            return obj;
        });
    }

    public <T extends Created> Mono<T> withCreated(T obj) {
        return authPrincipal().map(p -> {
            obj.setCreated(new Change(p, new Date()));
            return obj;
        });
    }

    public <T extends Changed & Created> Mono<T> withChangedAndCreated(T obj) {
        return authPrincipal().map(p -> {
            obj.setChange(new Change(p, new Date()));
            // created reuses the same Change instance, so both records hold the identical
            // principal and timestamp.
            obj.setCreated(obj.getChange());
            return obj;
        });
    }

    public Mono<Boolean> hasRole(String role) {
        // Exact, case-sensitive match on the authority string, unlike isAdmin(GrantedAuthority);
        // null authorities count as no match.
        return auth()
                .map(a -> a.getAuthorities() != null &&
                        a.getAuthorities().stream().anyMatch(r -> r.getAuthority().equals(role)))
                .switchIfEmpty(Mono.just(Boolean.FALSE));
    }

    public Mono<Boolean> isAdmin() {
        return hasRole("ROLE_ADMIN");
    }

    @Override
    public boolean isAdmin(GrantedAuthority authority) {
        return "ROLE_ADMIN".equalsIgnoreCase(authority.getAuthority());
    }

    public Mono<ChainPrincipal> chainPrincipal() {
        // The wrapper reads the details on each call rather than copying them here.
        return auth().map(ChainSpringPrincipal::new);
    }
}
