/*
 * Stand-in for the maker's base library, which no registry serves: only what this library calls.
 */
package inc.yukawa.chain.base.core.anno;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a method as a chain request; the value names the request, else the method name does.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface ChainRequest {

    String value() default "";
}
