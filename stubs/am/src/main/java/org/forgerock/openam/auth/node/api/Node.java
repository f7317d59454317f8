// A stand-in for AM, the access-management server: not AM itself.
package org.forgerock.openam.auth.node.api;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/** A node of an authentication tree. */
public interface Node {

    Action process(TreeContext context) throws NodeProcessException;

    /** What the host reads off a node class: where its outcomes come from and the type of its config. */
    @Retention(RetentionPolicy.RUNTIME)
    @Target(ElementType.TYPE)
    @interface Metadata {
        Class<? extends OutcomeProvider> outcomeProvider();

        Class<?> configClass();
    }
}
