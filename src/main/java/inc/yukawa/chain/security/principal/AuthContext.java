package inc.yukawa.chain.security.principal;

import java.util.List;
import java.util.Map;
import java.util.Set;

import reactor.core.publisher.Flux;

/**
 * Reads the caller's values from its authentication.
 *
 * @param <A> the type of the authentication
 * @param <G> the type of a granted authority
 */
public interface AuthContext<A, G> {

    Map<String, Object> authDetailsFrom(A auth);

    Set<String> authUserGroupsFrom(A auth);

    List<String> authOrganisationIdsFrom(A auth);

    Flux<String> fluxOrganisationIdsFrom(A auth);

    String authUserIdFrom(A auth);

    String authOrganisationIdFrom(A auth);

    boolean isAdmin(G authority);
}
