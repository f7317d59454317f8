// A stand-in for IDM, the identity-management server: not IDM itself.
package org.forgerock.util;

public final class Strings {

    private Strings() {
    }

    public static boolean isNullOrEmpty(String value) {
        return value == null || value.isEmpty();
    }
}
