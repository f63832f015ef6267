/*
 * Starts a Spring context with AspectJ auto-proxying, an advice built on SecurityAdviceBase and a
 * Greeter whose @ChainRequest methods return a Mono, a Flux or a plain String. Each call through
 * the proxied Greeter is checked by RecordingSecurity, which records the request name, arguments
 * and principal. The array it returns replaces the arguments, so "bob" comes back upper-cased.
 * Reactive methods take the caller from the Reactor context and the plain method from the
 * thread-bound SecurityContextHolder, and a refusal arrives as an error signal or as a thrown
 * exception.
 */
package inc.yukawa.chain.security.jwt.config;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import inc.yukawa.chain.base.core.anno.ChainRequest;
import inc.yukawa.chain.security.jwt.util.ChainSpringPrincipal;
import inc.yukawa.chain.security.principal.ChainPrincipal;
import inc.yukawa.chain.security.principal.ChainSecurity;

import org.aspectj.lang.annotation.Aspect;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.EnableAspectJAutoProxy;
import org.springframework.security.access.AccessDeniedException;
import org.springframework.security.authentication.TestingAuthenticationToken;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.context.ReactiveSecurityContextHolder;
import org.springframework.security.core.context.SecurityContextHolder;

import reactor.core.publisher.Flux;
import reactor.core.publisher.Mono;
import reactor.test.StepVerifier;

class SecurityAdviceBaseTest {

    /** A caller's check: records the call, refuses "secret" and upper-cases the arguments. */
    static class RecordingSecurity implements ChainSecurity {
        /**
         * Fields hold the last call seen and are overwritten on each check, so tests read them
         * after the call to see what the advice passed in.
         */
        String reqName;
        Object[] args;
        ChainPrincipal principal;

        @Override
        public Object[] checkCall(String reqName, Object[] args, ChainPrincipal principal) {
            this.reqName = reqName;
            this.args = args;
            this.principal = principal;
            // Reads args[0] without a length check, which holds because every Greeter method takes
            // one argument; the fields are set before refusing, so a refused call is still
            // recorded.
            if ("secret".equals(args[0])) {
                throw new AccessDeniedException(reqName);
            }
            // The advice proceeds with this array, so greetMono("bob") yields "hello BOB" while
            // the recorded args stay ["bob"].
            return new Object[] {args[0].toString().toUpperCase()};
        }
    }

    @Aspect
    static class Advice extends SecurityAdviceBase {
        Advice(ChainSecurity chainSecurity) {
            // Hands the check to the base advice, which the tests show calling it before each
            // @ChainRequest method.
            super("test", chainSecurity);
        }
    }

    static class Greeter {
        /**
         * The annotation value names this request "greet"; the two methods below give none and are
         * checked under their method names.
         */
        @ChainRequest("greet")
        public Mono<String> greetMono(String name) {
            return Mono.just("hello " + name);
        }

        @ChainRequest
        public Flux<String> greetFlux(String name) {
            return Flux.just("hi", name);
        }

        @ChainRequest
        public String greetPlain(String name) {
            return "hey " + name;
        }
    }

    /**
     * Auto-proxying wraps the Greeter bean, so calls reach the advice only through the bean taken
     * from the context.
     */
    @Configuration
    @EnableAspectJAutoProxy
    static class Config {
        @Bean
        RecordingSecurity security() {
            return new RecordingSecurity();
        }

        @Bean
        Advice advice(RecordingSecurity security) {
            return new Advice(security);
        }

        @Bean
        Greeter greeter() {
            return new Greeter();
        }
    }

    /**
     * JUnit's default lifecycle creates one test instance per test, so each test gets its own
     * context, and close() shuts it afterwards.
     */
    private final AnnotationConfigApplicationContext context = new AnnotationConfigApplicationContext(Config.class);

    private final Greeter greeter = context.getBean(Greeter.class);

    private final RecordingSecurity security = context.getBean(RecordingSecurity.class);

    private final Authentication alice = new TestingAuthenticationToken("alice", null, "ROLE_USER");

    @AfterEach
    void close() {
        // Clears the thread-bound context that the plain-method test sets, so it can't leak into
        // later tests on the same thread.
        SecurityContextHolder.clearContext();
        context.close();
    }

    /**
     * Expects the original argument rather than the upper-cased one, and a ChainSpringPrincipal
     * named alice.
     */
    private void assertCalled(String reqName, String arg) {
        assertEquals(reqName, security.reqName);
        assertArrayEquals(new Object[] {arg}, security.args);
        assertInstanceOf(ChainSpringPrincipal.class, security.principal);
        assertEquals("alice", security.principal.getName());
    }

    @Test
    void monoRequestIsCheckedAndProceedsWithTheCheckedArguments() {
        // contextWrite supplies alice to everything upstream of it, including the advice's read of
        // the reactive security context.
        StepVerifier.create(greeter.greetMono("bob")
                        .contextWrite(ReactiveSecurityContextHolder.withAuthentication(alice)))
                .expectNext("hello BOB").verifyComplete();
        assertCalled("greet", "bob");
    }

    @Test
    void fluxAndPlainRequestsAreNamedAfterTheirMethod() {
        StepVerifier.create(greeter.greetFlux("bob")
                        .contextWrite(ReactiveSecurityContextHolder.withAuthentication(alice)))
                .expectNext("hi", "BOB").verifyComplete();
        assertCalled("greetFlux", "bob");

        // The plain method has no Reactor context, so the caller has to come from the thread-bound
        // holder.
        SecurityContextHolder.getContext().setAuthentication(alice);
        assertEquals("hey BOB", greeter.greetPlain("bob"));
        assertCalled("greetPlain", "bob");
    }

    @Test
    void refusalReachesTheCaller() {
        // No authentication is written here; the refusal arrives as an error signal and the
        // recorded principal is null.
        StepVerifier.create(greeter.greetMono("secret")).expectError(AccessDeniedException.class).verify();
        assertNull(security.principal);
        StepVerifier.create(greeter.greetFlux("secret")).expectError(AccessDeniedException.class).verify();
        // For the plain method the same refusal is thrown straight to the caller.
        assertThrows(AccessDeniedException.class, () -> greeter.greetPlain("secret"));
    }
}
