/*
 * Tests AuthContextHelper's reactive accessors by writing an Authentication into the Reactor
 * context through as(). The caller's details map holds userId, orgId, organisationIds and a list
 * of group contexts as plain maps. From these the helper reads identity, the groups for the
 * caller's own org and admin status. Plain users are held to their own org, while admins keep an
 * item's other org and get their own when none is set. The change and created stamps take the
 * principal's name.
 */
package inc.yukawa.chain.security.jwt.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import inc.yukawa.chain.base.core.domain.change.Change;
import inc.yukawa.chain.base.core.domain.change.Changed;
import inc.yukawa.chain.base.core.domain.change.Created;
import inc.yukawa.chain.base.core.domain.entity.EntityFilter;
import inc.yukawa.chain.base.core.domain.organization.Organized;
import inc.yukawa.chain.security.principal.ChainPrincipal;

import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.Test;
import org.springframework.security.access.AccessDeniedException;
import org.springframework.security.authentication.UsernamePasswordAuthenticationToken;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.authority.AuthorityUtils;
import org.springframework.security.core.context.ReactiveSecurityContextHolder;

import reactor.core.publisher.Mono;
import reactor.test.StepVerifier;

class AuthContextHelperTest {

    /**
     * Implements the three interfaces the helper fills in; the fields are package-visible so tests
     * can compare change and created directly.
     */
    static class Item implements Organized, Changed, Created {
        String orgId;
        Change change;
        Change created;

        Item(String orgId) {
            this.orgId = orgId;
        }

        @Override
        public String getOrgId() {
            return orgId;
        }

        @Override
        public void setOrgId(String orgId) {
            this.orgId = orgId;
        }

        @Override
        public Change getChange() {
            return change;
        }

        @Override
        public void setChange(Change change) {
            this.change = change;
        }

        @Override
        public void setCreated(Change created) {
            this.created = created;
        }
    }

    private final AuthContextHelper helper = new AuthContextHelper();

    /**
     * The group contexts list org-2 before org-1, so groups must be picked by matching orgId: for
     * org-1 the result is {dev, ops}, not {sales}.
     */
    private static Authentication caller(String orgId, String... roles) {
        UsernamePasswordAuthenticationToken auth = new UsernamePasswordAuthenticationToken("alice", null,
                AuthorityUtils.createAuthorityList(roles));
        auth.setDetails(Map.of(
                "userId", "u-7",
                "orgId", orgId,
                "organisationIds", List.of("org-1", "org-2"),
                "groupContexts", List.of(
                        Map.of("orgId", "org-2", "groups", List.of("sales")),
                        Map.of("orgId", "org-1", "groups", List.of("dev", "ops")))));
        return auth;
    }

    /**
     * contextWrite provides the authentication to the helper's Mono, which reads
     * ReactiveSecurityContextHolder upstream of it.
     */
    private static <T> Mono<T> as(Authentication auth, Mono<T> mono) {
        return mono.contextWrite(ReactiveSecurityContextHolder.withAuthentication(auth));
    }

    @Test
    void readsTheCallerFromTheDetails() {
        Authentication auth = caller("org-1", "ROLE_USER");

        // authPrincipal gives the principal name alice, while authUserId gives the details' userId
        // u-7.
        StepVerifier.create(as(auth, helper.authPrincipal())).expectNext("alice").verifyComplete();
        StepVerifier.create(as(auth, helper.authUserId())).expectNext("u-7").verifyComplete();
        StepVerifier.create(as(auth, helper.authOrganisationId())).expectNext("org-1").verifyComplete();
        StepVerifier.create(as(auth, helper.authDetails().map(d -> d.get("organisationIds"))))
                .expectNext(List.of("org-1", "org-2")).verifyComplete();
        StepVerifier.create(as(auth, helper.authUserGroups())).expectNext(Set.of("dev", "ops")).verifyComplete();
        StepVerifier.create(as(auth, helper.hasRole("ROLE_USER"))).expectNext(true).verifyComplete();
        // ROLE_USER alone is not admin.
        StepVerifier.create(as(auth, helper.isAdmin())).expectNext(false).verifyComplete();

        // The ChainPrincipal's user id is alice, the principal name, not the details' u-7.
        ChainPrincipal principal = as(auth, helper.chainPrincipal()).block();
        assertEquals("alice", principal.getUserId());
        assertEquals("org-1", principal.getOrgId());
        assertTrue(principal.inOrg("org-1"));
        assertTrue(principal.inRole("ROLE_USER"));
        // Org ids come from the organisationIds detail, in its order.
        assertEquals(List.of("org-1", "org-2"), ((ChainSpringPrincipal) principal).getOrgIds());
    }

    @Test
    void noContextOrNoGroupContextGivesNoValues() {
        // With no authentication, auth() completes empty, but isAdmin still emits false.
        StepVerifier.create(helper.auth()).verifyComplete();
        StepVerifier.create(helper.isAdmin()).expectNext(false).verifyComplete();
        // org-3 matches no group context, and a caller with no groupContexts entry, below, also
        // gets an empty set rather than an error.
        StepVerifier.create(as(caller("org-3"), helper.authUserGroups())).expectNext(Set.of()).verifyComplete();

        UsernamePasswordAuthenticationToken noGroupContexts = new UsernamePasswordAuthenticationToken("bob", null,
                AuthorityUtils.createAuthorityList("ROLE_USER"));
        noGroupContexts.setDetails(Map.of("orgId", "org-1"));
        StepVerifier.create(as(noGroupContexts, helper.authUserGroups())).expectNext(Set.of()).verifyComplete();
    }

    @Test
    void userIsScopedToItsOwnOrg() {
        EntityFilter filter = new EntityFilter();
        // For a non-admin the same filter is emitted with the caller's org-1 written into it.
        StepVerifier.create(as(caller("org-1", "ROLE_USER"), helper.callerScopeForFilter(filter)))
                .expectNext(filter).verifyComplete();
        assertEquals("org-1", filter.getOrgId());

        StepVerifier.create(as(caller("org-1", "ROLE_USER"), helper.callerScopeFor(new Item("org-1"))))
                .expectNextCount(1).verifyComplete();
        // An item in another org is refused rather than rewritten.
        StepVerifier.create(as(caller("org-1", "ROLE_USER"), helper.callerScopeFor(new Item("org-2"))))
                .expectError(AccessDeniedException.class).verify();
    }

    @Test
    void adminKeepsAnyOrgAndGetsItsOwnWhenNoneIsSet() {
        Item other = new Item("org-2");
        // ROLE_ADMIN leaves the item's org-2 untouched.
        StepVerifier.create(as(caller("org-1", "ROLE_ADMIN"), helper.callerScopeFor(other)))
                .expectNext(other).verifyComplete();
        assertEquals("org-2", other.getOrgId());

        Item none = new Item(null);
        // An admin's item with no org gets the caller's org-1.
        StepVerifier.create(as(caller("org-1", "ROLE_ADMIN"), helper.callerScopeFor(none)))
                .expectNext(none).verifyComplete();
        assertEquals("org-1", none.getOrgId());
    }

    @Test
    void noContextGivesNoScope() {
        Item item = new Item(null);
        // Without authentication nothing is emitted and the item keeps its null org.
        StepVerifier.create(helper.callerScopeFor(item)).verifyComplete();
        assertNull(item.getOrgId());
    }

    @Test
    void stampsWhoChangedAndCreated() {
        Item item = new Item("org-1");
        // Both stamps come from one Change holding the principal's name; assertSame shows that
        // created is the same object as change.
        StepVerifier.create(as(caller("org-1"), helper.withChangedAndCreated(item)))
                .expectNext(item).verifyComplete();
        assertEquals("alice", item.getChange().getUser());
        assertSame(item.change, item.created);

        Item untouched = new Item("org-1");
        // Without a context each stamping call completes empty and leaves both fields null.
        StepVerifier.create(helper.withChanged(untouched)).verifyComplete();
        StepVerifier.create(helper.withCreated(untouched)).verifyComplete();
        assertNull(untouched.change);
        assertNull(untouched.created);
    }
}
