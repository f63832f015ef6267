/*
 * Combines several security context repositories behind one ServerSecurityContextRepository and
 * consults them strictly in list order.
 */
package inc.yukawa.chain.security.jwt.flux;

import java.util.Arrays;
import java.util.List;

import org.springframework.security.core.context.SecurityContext;
import org.springframework.security.web.server.context.ServerSecurityContextRepository;
import org.springframework.web.server.ServerWebExchange;

import reactor.core.publisher.Flux;
import reactor.core.publisher.Mono;

public class CompoundSecurityContextRepository implements ServerSecurityContextRepository {

    private List<ServerSecurityContextRepository> repos;

    public CompoundSecurityContextRepository(ServerSecurityContextRepository... repos) {
        // Arrays.asList wraps the varargs array in a fixed-size list.
        this(Arrays.asList(repos));
    }

    public CompoundSecurityContextRepository(List<ServerSecurityContextRepository> repos) {
        this.repos = repos;
    }

    @Override
    public Mono<Void> save(ServerWebExchange exchange, SecurityContext context) {
        // concatMap runs each save one after another. A Mono<Void> emits no item, so next() never
        // cuts the chain short, and every save runs in order unless one fails.
        return Flux.fromIterable(repos)
                .concatMap(r -> r.save(exchange, context))
                .next();
    }

    @Override
    public Mono<SecurityContext> load(ServerWebExchange exchange) {
        // Repositories are queried in order, and next() cancels the rest as soon as one emits a
        // context, so the first non-empty repository wins. If all are empty, the result is empty.
        return Flux.fromIterable(repos)
                .concatMap(r -> r.load(exchange))
                .next();
    }


}
