// A stand-in for AM, the access-management server: not AM itself.
package org.forgerock.openam.annotations.sm;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/** A setting of a node's config: its place in the console and the validators of its value. */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface Attribute {
    int order();

    Class<?>[] validators() default {};
}
