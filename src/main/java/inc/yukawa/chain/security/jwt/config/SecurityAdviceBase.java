/*
 * Provides AspectJ around-advice for methods annotated with ChainRequest. Each advice resolves a
 * request name, passes the call's arguments and the caller's principal to ChainSecurity.checkCall,
 * and proceeds with the argument array that checkCall returns. Three pointcuts split the
 * intercepted methods by return type: Mono, Flux, and everything else. The reactive variants read
 * authentication through AuthContextHelper and run the check only on subscription; the synchronous
 * variant reads SecurityContextHolder directly. Every advice path dereferences chainSecurity, so
 * it must be set before any advised method runs; the constructors without it leave it null.
 */
package inc.yukawa.chain.security.jwt.config;

import inc.yukawa.chain.base.core.anno.ChainRequest;
import inc.yukawa.chain.security.jwt.util.AuthContextHelper;
import inc.yukawa.chain.security.jwt.util.ChainSpringPrincipal;
import inc.yukawa.chain.security.principal.ChainSecurity;

import org.aspectj.lang.ProceedingJoinPoint;
import org.aspectj.lang.annotation.Around;
import org.aspectj.lang.reflect.MethodSignature;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.security.core.context.SecurityContextHolder;

import reactor.core.publisher.Flux;
import reactor.core.publisher.Mono;

public class SecurityAdviceBase {
    private static final Logger log = LoggerFactory.getLogger(SecurityAdviceBase.class);

    /**
     * Module label; it appears only in debug log lines and defaults to security.
     */
    protected final String moduleReg;
    protected ChainSecurity chainSecurity;
    protected AuthContextHelper authContext = new AuthContextHelper();

    public SecurityAdviceBase() {
        this.moduleReg = "security";
    }

    public SecurityAdviceBase(String moduleReg) {
        this.moduleReg = moduleReg;
    }

    public SecurityAdviceBase(String moduleReg, ChainSecurity chainSecurity) {
        this.moduleReg = moduleReg;
        this.chainSecurity = chainSecurity;
    }

    protected String findReqName(MethodSignature methodSignature, ChainRequest reqAno) {
        String reqName;
        if ("".equals(reqAno.value())) {
            reqName = methodSignature.getName();
        } else {
            reqName = reqAno.value();
        }
        return reqName;
    }

    @Around("execution(reactor.core.publisher.Mono+ *(..)) && " +
            "@annotation(inc.yukawa.chain.base.core.anno.ChainRequest)")
    public Mono<?> aroundMonoReq(ProceedingJoinPoint joinPoint) {
        MethodSignature methodSignature = (MethodSignature) joinPoint.getSignature();
        ChainRequest reqAno = methodSignature.getMethod().getAnnotation(ChainRequest.class);
        String reqName = findReqName(methodSignature, reqAno);
        String clsName = methodSignature.getDeclaringType().getSimpleName();
        log.debug("@MonoReq: {}:{} on {} with {}", moduleReg, reqName, clsName, joinPoint.getArgs());

        // An emitted authentication is wrapped in ChainSpringPrincipal for checkCall; if auth()
        // completes empty, checkCall runs with a null principal. Mono.defer matters here: without
        // it, the anonymous checkCall would run eagerly while the chain is built, even when an
        // authentication exists.
        return authContext.auth()
                .<Object[]>map(a -> chainSecurity.checkCall(reqName, joinPoint.getArgs(),
                        new ChainSpringPrincipal(a)))
                .switchIfEmpty(Mono.defer(() -> Mono.just(chainSecurity.checkCall(reqName, joinPoint.getArgs(),
                        null))))
                .flatMap(a -> {
                    log.debug("aroundMonoReq: {}:{} on {} with {}", moduleReg, reqName, clsName, a);
                    try {
                        // The target receives whatever array checkCall returned, so the check can
                        // rewrite the arguments. A Throwable from proceed becomes an error signal
                        // instead of escaping the operator.
                        return (Mono<?>) joinPoint.proceed(a);
                    } catch (Throwable e) {
                        return Mono.error(e);
                    }
                });
    }

    @Around("execution(reactor.core.publisher.Flux+ *(..)) && " +
            "@annotation(inc.yukawa.chain.base.core.anno.ChainRequest)")
    public Flux<?> aroundFluxReq(ProceedingJoinPoint joinPoint) {
        MethodSignature methodSignature = (MethodSignature) joinPoint.getSignature();
        ChainRequest reqAno = methodSignature.getMethod().getAnnotation(ChainRequest.class);
        String reqName = findReqName(methodSignature, reqAno);
        String clsName = methodSignature.getDeclaringType().getSimpleName();
        log.debug("@FluxReq: {}:{} on {} with {}", moduleReg, reqName, clsName, joinPoint.getArgs());

        // Performs the same check as the Mono advice; flatMapMany turns the single checked
        // argument array into the target's Flux.
        return authContext.auth()
                .<Object[]>map(a -> chainSecurity.checkCall(reqName, joinPoint.getArgs(),
                        new ChainSpringPrincipal(a)))
                .switchIfEmpty(Mono.defer(() -> Mono.just(chainSecurity.checkCall(reqName, joinPoint.getArgs(), null))))
                .flatMapMany(a -> {
                    try {
                        return (Flux<?>) joinPoint.proceed(a);
                    } catch (Throwable e) {
                        return Flux.error(e);
                    }
                });
    }

    /**
     * Because of the negated pointcuts, an annotated method matches this advice only when its
     * return type is neither a Mono nor a Flux subtype. Each ChainRequest method therefore gets
     * exactly one of the three advices.
     */
    @Around("!execution(reactor.core.publisher.Flux+ *(..)) && " +
            "!execution(reactor.core.publisher.Mono+ *(..)) && " +
            "@annotation(inc.yukawa.chain.base.core.anno.ChainRequest)")
    public Object aroundChainReq(ProceedingJoinPoint joinPoint) throws Throwable {
        MethodSignature methodSignature = (MethodSignature) joinPoint.getSignature();
        ChainRequest reqAno = methodSignature.getMethod().getAnnotation(ChainRequest.class);
        String reqName = findReqName(methodSignature, reqAno);
        String clsName = methodSignature.getDeclaringType().getSimpleName();
        log.debug("@SyncReq: {}:{} on {} with {}", moduleReg, reqName, clsName, joinPoint.getArgs());
        // Reads the thread-bound SecurityContextHolder. Unlike the reactive paths, a missing
        // authentication is still wrapped here rather than passed to checkCall as null.
        ChainSpringPrincipal principal =
                new ChainSpringPrincipal(SecurityContextHolder.getContext().getAuthentication());
        // Exceptions from checkCall or from the target method propagate to the caller unchanged.
        return joinPoint.proceed(chainSecurity.checkCall(
                reqName,
                joinPoint.getArgs(),
                principal));
    }

}
