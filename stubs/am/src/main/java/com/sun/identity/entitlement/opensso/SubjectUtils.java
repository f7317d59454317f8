// A stand-in for AM, the access-management server: not AM itself.
package com.sun.identity.entitlement.opensso;

import com.iplanet.sso.SSOToken;

import java.security.Principal;
import java.util.Set;

import javax.security.auth.Subject;

/** Makes the subjects that policies are evaluated for. */
public final class SubjectUtils {

    private SubjectUtils() {
    }

    public static Subject createSubject(SSOToken token) {
        return subjectOf(token.getPrincipal());
    }

    public static Subject createSuperAdminSubject() {
        return subjectOf(() -> "amAdmin");
    }

    private static Subject subjectOf(Principal principal) {
        return new Subject(true, Set.of(principal), Set.of(), Set.of());
    }
}
